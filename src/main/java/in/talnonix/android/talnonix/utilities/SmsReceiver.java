/*
 * Listens for incoming SMS broadcasts and hands a four-digit code to the SmsListener set through
 * bindListener, taking it from the first message part whose sender address contains "SRVTEL". With
 * no listener bound, matching messages are ignored; any exception, such as a null action, is
 * logged and swallowed.
 */
package in.talnonix.android.talnonix.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import in.talnonix.android.talnonix.interfaces.SmsListener;

public class SmsReceiver extends BroadcastReceiver 
{ 
	
    private SmsListener mListener;
    private final String TAG = "SmsReceiver";

    @Override 
    public void onReceive(Context context, Intent intent) 
    {
        try
        {
            if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
            {
                // Returns after the first delivery, so later parts of the same broadcast are not
                // examined.
                for (SmsMessage smsMessage : Telephony.Sms.Intents.getMessagesFromIntent(intent))
                    if(smsMessage.getDisplayOriginatingAddress().contains("SRVTEL"))
                    {
                        String messageBody = smsMessage.getMessageBody();
                        if(mListener != null)
                        {
                            // Passes null on unchanged when extractOtp finds no four-digit group.
                            mListener.messageReceived(extractOtp(messageBody));
                            return;
                        }
                    }
            }
        }catch(Exception e) {
            Logger.error(TAG,"onReceive: "+e.getMessage(),null,false);
        }
    }

    public void bindListener(SmsListener listener){
        mListener = listener;
    }

    private String extractOtp(String messageBody)
    {
        //split the message body on non-numeric characters and match the array index that consists of a 4 digit numeric word
        String otp = null;
        // E.g. "Code 4821, valid 10 min" splits into ["", "4821", "10"] and "4821" is returned; a
        // body with no digits splits to an empty array.
        String[] splitMessage = messageBody.split("\\D+");

        if(splitMessage.length == 0)
            return otp;

        for(String splitMessages : splitMessage)
        {
            if(splitMessages.matches("^[0-9]{4}$"))
            {
                otp = splitMessages;
                break;
            }
        }
        return otp;
    }
}
