/*
 * Starts the app as a FragmentActivity whose whole window is drawn by the Compose function App.
 */
package com.example.omcaremanagement

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { App() }
    }
}
