package dordelin.alldict.com.base.util;

import app.dict.core.data.model.Lesson.LessonType;

/**
 * Which exercises play the word, and so can only use words whose audio has been fetched.
 */
public class AudioRules {
    public static boolean requiresAudio(LessonType type) {
        return type.name().startsWith("LISTEN");
    }
}
