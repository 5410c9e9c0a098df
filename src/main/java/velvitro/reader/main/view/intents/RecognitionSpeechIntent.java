/*
 * Declares an Intent subtype with no members of its own.
 */
package velvitro.reader.main.view.intents;

import android.content.Intent;

public class RecognitionSpeechIntent extends Intent {

}
