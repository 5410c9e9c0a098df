package playerusecases

/** Whether the media player is playing; the record screen only takes it (no member is called). */
class GetPlayerIsRunning
