/*
 * Builds PlaybackTaskQueue instances for dependency injection. get() calls the protected
 * constructor, then runs the member injector on the new queue before returning it.
 */
package com.quanerel.audioengine.mobile;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class PlaybackTaskQueue_Factory implements Factory<PlaybackTaskQueue> {
  private final MembersInjector<PlaybackTaskQueue> membersInjector;

  public PlaybackTaskQueue_Factory(MembersInjector<PlaybackTaskQueue> membersInjector) {  
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public PlaybackTaskQueue get() {  
    // The constructor runs before injection, so it cannot rely on any injected member.
    PlaybackTaskQueue instance = new PlaybackTaskQueue();
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<PlaybackTaskQueue> create(
      MembersInjector<PlaybackTaskQueue> membersInjector) {    
    return new PlaybackTaskQueue_Factory(membersInjector);
  }
}
