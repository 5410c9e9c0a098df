/*
 * Declares a singleton-scoped Dagger component, built from DatabaseModule, whose only job is
 * injecting a ListeningTracker's fields.
 */
package com.quanerel.audioengine.listening.db;

import com.quanerel.audioengine.listening.ListeningTracker;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(
  modules =
      {
        DatabaseModule.class,
      }
)
public interface DatabaseComponent {
    void inject(ListeningTracker listeningTracker);
}
