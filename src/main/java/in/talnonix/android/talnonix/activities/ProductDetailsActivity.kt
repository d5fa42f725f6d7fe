package `in`.talnonix.android.talnonix.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.ProductDetailsFragment

class ProductDetailsActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_details)

        val bundle = Bundle()
        // 0 is both the default when the extra is missing and the value treated as "no product".
        val productID = intent.getIntExtra(EXTRA_PRODUCT_ID, 0)

        if(productID == 0) {
            finish() //close the activity when no product ID was passed
            return
        }

        // The fragment reads its product ID from this argument key.
        bundle.putInt("ProductDetailsFragment_ID", productID)

        val productFragment = ProductDetailsFragment()
        productFragment.arguments = bundle

        // A recreated activity gets its fragment back from the fragment manager; only a first
        // creation adds one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.productDetailsContainer, productFragment).commit()
        }

        supportActionBar?.setTitle("Product Details")

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object{
        const val TAG = "ProductDetailsActivity"
        const val EXTRA_PRODUCT_ID = TAG + "_ID"
    }
}
