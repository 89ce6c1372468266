/*
 * Opens the system date and time settings or simply closes; no result is set, so a caller sees
 * RESULT_CANCELED either way.
 */
package com.gardevia.timetobus

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import app.binding.AltButtonPairDialogBinding

/**
 * Says that the device clock is off: the left button opens the date and time settings, the right
 * one closes.
 */
class DialogWrongTime : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = AltButtonPairDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.leftButton.setOnClickListener {
            // This dialog finishes right after the settings open, so coming back from the settings
            // lands on the screen beneath it.
            startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
            finish()
        }
        binding.rightButton.setOnClickListener { finish() }
    }
}
