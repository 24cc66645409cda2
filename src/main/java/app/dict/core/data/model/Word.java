package app.dict.core.data.model;

import app.dict.core.data.items.ListItem;

import java.util.List;

/**
 * A stored word with its language, study progress, audio and translations. The translation list
 * stays null until it is set.
 */
public class Word implements ListItem {
    private int id;
    private String name;
    private int langId;
    private int favId;
    private String bookmark;
    private String transcription;
    private byte[] audio;
    private boolean primary;
    private boolean checked;
    private int resultId;
    private int errorCount;
    private List<Word> translations;

    public Word(int id, String name, int langId, String bookmark) {
        this.id = id;
        this.name = name;
        this.langId = langId;
        this.bookmark = bookmark;
    }

    public Word(int id, String name, int favId) {
        this.id = id;
        this.name = name;
        this.favId = favId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getLangId() {
        return langId;
    }

    public int getFavId() {
        return favId;
    }

    public String getBookmark() {
        return bookmark;
    }

    public String getTranscription() {
        return transcription;
    }

    public void setTranscription(String transcription) {
        this.transcription = transcription;
    }

    public byte[] getAudio() {
        return audio;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getResultId() {
        return resultId;
    }

    public void setResultId(int resultId) {
        this.resultId = resultId;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public List<Word> getTranslationList() {
        return translations;
    }

    public void setTranslations(List<Word> translations) {
        this.translations = translations;
    }

    /**
     * True when the name is this word's own or one of its translations'.
     */
    public boolean containsTranslation(String name) {
        return this.name.equals(name) || hasTranslationNamed(name);
    }

    public boolean hasTranslationNamed(String name) {
        if (translations != null) {
            for (Word translation : translations) {
                if (translation.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
