package com.peldevo.reader;

/** The reader built with R.bool.classroom_mode on (the shipped resources have it off). */
public class ClassroomModeApplication extends DLReaderApplication {
    @Override
    public Boolean isClassroomMode() {
        return true;
    }
}
