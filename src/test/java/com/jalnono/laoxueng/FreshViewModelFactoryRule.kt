package com.jalnono.laoxueng

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * lifecycle's AndroidViewModelFactory keeps, in a static, the Application of the first test that
 * made a view model, so a later test's MainViewModel reads and writes that old test's prefs and
 * files. Forgetting it before the activity starts gives each test's view model its own Application.
 */
class FreshViewModelFactoryRule : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}
