/*
 * Creates PlaybackService under Robolectric before each test and registers its binder for the
 * media-session bind intent, so a controller that binds the service reaches this same instance.
 * The service is destroyed after the test, and tests reach its sessions and player through the
 * service field.
 */
package com.jalnono.laoxueng

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Robolectric binds no services: this does the host's part for PlaybackService, creating it and
 * handing its own binder to whoever binds it (rememberMediaController), as the system would.
 */
class PlaybackServiceRule : ExternalResource() {
    /**
     * Filled in before, so reading it before the rule has run throws.
     */
    lateinit var service: ServiceController<PlaybackService>

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.get().onBind(intent)
        )
    }

    override fun after() {
        service.destroy()
    }
}
