/*
 * Neither button sets a result, so whoever opened this screen always gets RESULT_CANCELED; both
 * buttons finish it after acting.
 */
package com.gardevia.timetobus

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.binding.ButtonPairDialogBinding

/**
 * Says that a new version is out: the left button opens the app's store page, the right one closes.
 */
class DialogUpdateAvailable : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ButtonPairDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.leftButton.setOnClickListener {
            // The same intent as MainActivity.openPlayStore
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=com.gardevia.timetobus")
            // Limiting the intent to the store app keeps the web address from being offered to
            // browsers.
            intent.setPackage("com.android.vending")
            startActivity(intent)
            // Finishing right after the store opens means the user does not come back to this
            // dialog.
            finish()
        }
        binding.rightButton.setOnClickListener { finish() }
    }
}
