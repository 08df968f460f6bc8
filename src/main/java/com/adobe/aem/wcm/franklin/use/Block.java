package com.adobe.aem.wcm.franklin.use;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.script.Bindings;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.scripting.sightly.pojo.Use;

/**
 * A block: its label ({@code name}), {@code model}, {@code classNames} and {@code allowedComponents}
 * properties, and its rows. Each child resource is a row (with {@code model} and {@code name}); each
 * child of a row is a cell with {@code type}, {@code value}, {@code name} and the properties of its
 * {@code attributes} child.
 */
public class Block implements Use {

    private String name;
    private String model;
    private String classNames;
    private List<String> allowedComponents;
    private final List<Row> rows = new ArrayList<>();

    @Override
    public void init(Bindings bindings) {
        Resource resource = (Resource) bindings.get("resource");
        ValueMap properties = resource.getValueMap();
        name = properties.get("name", String.class);
        model = properties.get("model", String.class);
        String[] classes = properties.get("classNames", String[].class);
        classNames = classes == null ? null : String.join(" ", classes);
        allowedComponents = new ArrayList<>(Arrays.asList(properties.get("allowedComponents", new String[0])));
        for (Resource row : resource.getChildren()) {
            rows.add(new Row(row));
        }
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getClassNames() {
        return classNames;
    }

    public List<String> getAllowedComponents() {
        return allowedComponents;
    }

    public List<Row> getRows() {
        return rows;
    }

    /** A row of the block: a child resource whose children are its cells. */
    public static class Row {

        private final String path;
        private final String model;
        private final String name;
        private final List<Cell> cells = new ArrayList<>();

        Row(Resource resource) {
            ValueMap properties = resource.getValueMap();
            path = resource.getPath();
            model = properties.get("model", String.class);
            name = properties.get("name", String.class);
            for (Resource cell : resource.getChildren()) {
                cells.add(new Cell(cell));
            }
        }

        public String getPath() {
            return path;
        }

        public String getModel() {
            return model;
        }

        public String getName() {
            return name;
        }

        public List<Cell> getCells() {
            return cells;
        }
    }

    /** A cell of a row. */
    public static class Cell {

        private final String type;
        private final String value;
        private final String name;
        private final ValueMap attributes;

        Cell(Resource resource) {
            ValueMap properties = resource.getValueMap();
            type = properties.get("type", String.class);
            value = properties.get("value", String.class);
            name = properties.get("name", String.class);
            Resource child = resource.getChild("attributes");
            attributes = child == null ? ValueMap.EMPTY : child.getValueMap();
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public ValueMap getAttributes() {
            return attributes;
        }
    }
}
