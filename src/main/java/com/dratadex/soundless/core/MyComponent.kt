/*
 * Dagger singleton component, built from AppViewModelModule, that injects dependencies into
 * MainActivity and ContactFullView.
 */
package com.dratadex.soundless.core

import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.view.ContactFullView
import dagger.Component
import javax.inject.Singleton

@Component(modules = [AppViewModelModule::class])
@Singleton
interface MyComponent {
    fun inject(mainActivity: MainActivity)
    fun inject(view: ContactFullView)
}
