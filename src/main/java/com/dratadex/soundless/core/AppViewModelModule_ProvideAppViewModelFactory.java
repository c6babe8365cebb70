/*
 * Supplies AppViewModel instances to Dagger by calling AppViewModelModule.provideAppViewModel on
 * each request and failing fast if that call returns null.
 */
package com.dratadex.soundless.core;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppViewModelModule_ProvideAppViewModelFactory implements Factory<AppViewModel> {
  private final AppViewModelModule module;

  public AppViewModelModule_ProvideAppViewModelFactory(AppViewModelModule module) {
    this.module = module;
  }

  @Override
  public AppViewModel get() {
    // Nothing is cached, so every get call runs the module method again; two calls can yield two
    // instances unless the module itself reuses one.
    return Preconditions.checkNotNull(
        module.provideAppViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AppViewModelModule_ProvideAppViewModelFactory create(AppViewModelModule module) {
    return new AppViewModelModule_ProvideAppViewModelFactory(module);
  }

  /**
   * Static path that calls the given module directly, without a factory object, and applies the
   * same null check as get.
   */
  public static AppViewModel proxyProvideAppViewModel(AppViewModelModule instance) {
    return Preconditions.checkNotNull(
        instance.provideAppViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
