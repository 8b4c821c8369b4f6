package com.example.omcaremanagement

import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.example.omcaremanagement.stubs.ManagementStandIn
import java.util.UUID
import org.junit.rules.ExternalResource

// Starts the management stand-in and stores its base URL and a fresh token as the app's settings (the
// sign-in stand-in). Give it a lower rule order than the compose rule.
class StandInRule : ExternalResource() {
    /**
     * Each rule instance gets a fresh token, so no test shares credentials with another.
     */
    val token = UUID.randomUUID().toString()
    lateinit var server: ManagementStandIn

    override fun before() {
        // Robolectric gives every test a new cache folder; FileProvider keeps the roots it read statically.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = ManagementStandIn(token).start()
        // commit, not apply, writes the settings synchronously before the activity starts at order
        // 1.
        ApiConfig.preferences(ApplicationProvider.getApplicationContext()).edit()
            .putString(ApiConfig.KEY_BASE_URL, server.baseUrl)
            .putString(ApiConfig.KEY_ACCESS_TOKEN, token)
            .commit()
    }

    /**
     * Stops the server after every test, so the next test starts with fresh seeded data.
     */
    override fun after() = server.stop()
}
