package com.adobe.aem.wcm.franklin.use;

import java.util.ArrayList;
import java.util.List;

import javax.script.Bindings;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.scripting.sightly.pojo.Use;

/**
 * A columns block: its {@code classNames} property and its rows. Each child resource is a row; the
 * children of a row are its cells (the column resources).
 */
public class Columns implements Use {

    private String classNames;
    private final List<Row> rows = new ArrayList<>();

    @Override
    public void init(Bindings bindings) {
        Resource resource = (Resource) bindings.get("resource");
        ValueMap properties = resource.getValueMap();
        String[] classes = properties.get("classNames", String[].class);
        classNames = classes == null ? null : String.join(" ", classes);
        for (Resource row : resource.getChildren()) {
            rows.add(new Row(row));
        }
    }

    public String getClassNames() {
        return classNames;
    }

    public List<Row> getRows() {
        return rows;
    }

    /** A row of columns: its cells are its child resources. */
    public static class Row {

        private final List<Resource> cells = new ArrayList<>();

        Row(Resource resource) {
            resource.getChildren().forEach(cells::add);
        }

        public List<Resource> getCells() {
            return cells;
        }
    }
}
