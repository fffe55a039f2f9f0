package app.model;

import java.util.ArrayList;

/**
 * A category: a merchant or offer category with its counts, a district's consolidated category
 * with its type, a nearby category with its properties, or a district menu entry whose id is a
 * menu code (701 to 709).
 */
public class Category {

    /**
     * The kind of a district's consolidated category. The codes are the district menu codes of the
     * same screens: 702 events, 704 attractions, 705 merchants, 707 contests, 708 tours.
     */
    public enum CategoryType {
        merchants, events, attractions, contests, tours;

        /**
         * Any other code, 0 for a missing type included, gives null.
         */
        public static CategoryType fromCode(int code) {
            switch (code) {
                case 702:
                    return events;
                case 704:
                    return attractions;
                case 705:
                    return merchants;
                case 707:
                    return contests;
                case 708:
                    return tours;
                default:
                    return null;
            }
        }
    }

    private int id;
    private String name;
    private String image;
    private int count;
    private int subCategoryCount;
    private CategoryType type;
    private ArrayList<Property> properties = new ArrayList<Property>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCategoryId(int categoryId) {
        this.id = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSubCategoryCount() {
        return subCategoryCount;
    }

    public void setSubCategoryCount(int subCategoryCount) {
        this.subCategoryCount = subCategoryCount;
    }

    public CategoryType getType() {
        return type;
    }

    public void setType(CategoryType type) {
        this.type = type;
    }

    public ArrayList<Property> getProperties() {
        return properties;
    }
}
