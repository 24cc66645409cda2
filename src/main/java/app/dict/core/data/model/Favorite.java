package app.dict.core.data.model;

/**
 * A named list of study words, shown with its colour and image name.
 */
public class Favorite {
    private int id;
    private String name;
    private String color;
    private String image;
    private int wordCount;

    public Favorite(int id, String name, String color, String image) {
        this(name, color, image);
        this.id = id;
    }

    public Favorite(String name, String color, String image) {
        this.name = name;
        this.color = color;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getImage() {
        return image;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }
}
