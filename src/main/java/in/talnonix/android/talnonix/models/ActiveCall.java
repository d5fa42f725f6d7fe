/*
 * Mutable holder for one call's details, filled through setters and read through getters, with no
 * validation on any field. Three getters treat both a null reference and the literal text "null"
 * as absent and substitute a fallback: the source number becomes "Internal", the destination
 * becomes "Ringing...", and the agent name becomes null.
 */
package in.talnonix.android.talnonix.models;

public class ActiveCall {
    private String mDestinationNumber;
    private String mFromNumber;
    private String mState;
    private String mCallId;
    private String mUuid;
    private String mAgentName;
    private String mSip;
    private String mChannel;
    private String duration;
    private int direction;



    public String getCallId() {
        return mCallId;
    }

    public void setCallId(String callId) {
        mCallId = callId;
    }


    public String getFromNumber() {
        // Compares with the four-character string as well as null, so setFromNumber("null") makes
        // this return "Internal", the same as never setting it.
        if (mFromNumber != null && !mFromNumber.equals("null")) {
            return mFromNumber;
        }
        return "Internal";

    }

    public void setFromNumber(String fromNumber) {
        mFromNumber = fromNumber;
    }

    public String getDestinationNumber() {
        // Same absent test as the source number, with "Ringing..." as the fallback text.
        if (mDestinationNumber != null && !mDestinationNumber.equals("null"))
            return mDestinationNumber;
        else
            return "Ringing...";
    }

    public void setDestinationNumber(String destinationNumber) {
        mDestinationNumber = destinationNumber;
    }

    public String getAgentName() {
        // Unlike the two number getters, this falls back to null rather than to display text, so
        // callers must check for null before using it.
        if (mAgentName != null && !mAgentName.equals("null"))
            return mAgentName;
        else
            return null;
    }

    public void setAgentName(String agentName) {
        mAgentName = agentName;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getSip() {
        return mSip;
    }

    public void setSip(String sip) {
        mSip = sip;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getState() {
        return mState;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
