/*
 * Shows the text from the onlineMessageText extra, and its one button returns RESULT_OK and
 * closes.
 */
package com.gardevia.timetobus

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.binding.ActionTextContainerBinding

/**
 * Shows the online message. OK closes with RESULT_OK, which MainActivity takes as "seen".
 */
class DialogOnlineMessage : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActionTextContainerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra gives null, which leaves the text view empty.
        binding.messageText.text = intent.getStringExtra("onlineMessageText")
        binding.actionButton.setOnClickListener {
            // The result has to be set before finish for the caller to receive it; leaving with
            // back returns RESULT_CANCELED instead.
            setResult(RESULT_OK)
            finish()
        }
    }
}
