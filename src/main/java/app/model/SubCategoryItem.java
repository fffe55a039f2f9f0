/*
 * Holds one sub-category's id, name, image and item count, each written through a plain setter.
 */
package app.model;

/**
 * A sub-category of a merchant or offer category, with its item count.
 */
public class SubCategoryItem {

    private int id;
    private String name;
    /**
     * Stays 0 when setCount is never called.
     */
    private int count;
    private String image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
