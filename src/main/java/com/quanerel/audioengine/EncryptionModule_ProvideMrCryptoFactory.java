/*
 * Gives Dagger a MrCrypto from the module's provideMrCrypto on each get, without caching, and
 * rejects a null result with a NullPointerException.
 */
package com.quanerel.audioengine;

import com.quanerel.audioengine.crypt.MrCrypto;

import dagger.internal.Factory;

public final class EncryptionModule_ProvideMrCryptoFactory implements Factory<MrCrypto> {
  private final EncryptionModule module;

  public EncryptionModule_ProvideMrCryptoFactory(EncryptionModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public MrCrypto get() {
    MrCrypto provided = module.provideMrCrypto();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * This static factory has the same effect as calling the constructor.
   */
  public static Factory<MrCrypto> create(EncryptionModule module) {
    return new EncryptionModule_ProvideMrCryptoFactory(module);
  }
}
