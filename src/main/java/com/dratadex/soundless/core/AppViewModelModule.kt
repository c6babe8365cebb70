/*
 * Dagger module that provides a single AppViewModel within its Singleton-scoped component.
 */
package com.dratadex.soundless.core

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class AppViewModelModule{
    @Provides
    @Singleton
    fun provideAppViewModel(): AppViewModel
    {
        return AppViewModel()
    }

}
