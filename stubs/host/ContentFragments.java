// Stands in for the platform's content-fragment adapter: fragments read from the asset's content.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.resource.collection.ResourceCollection;

import com.adobe.cq.dam.cfm.ContentElement;
import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.dam.cfm.FragmentTemplate;
import com.adobe.cq.dam.cfm.FragmentVariation;

/**
 * A fragment is a resource (an asset) whose {@code jcr:content} has {@code contentFragment=true}:
 * <ul>
 * <li>its title is {@code jcr:content/jcr:title}, else the resource name;</li>
 * <li>{@code jcr:content/data/master} holds the elements: each property whose name has no namespace is one element,
 * its value the element's text; they come in the order of the model's fields (the children of
 * {@code <model>/jcr:content/model/cq:dialog/content/items}, each naming its element in {@code name}), those the model
 * does not list after them in name order;</li>
 * <li>the other children of {@code jcr:content/data} are the variations;</li>
 * <li>{@code jcr:content/data/cq:model} is the path of the model, titled by its {@code jcr:content/jcr:title}, else its
 * own {@code jcr:title}, else its name (a fragment that names no model has an untitled one);</li>
 * <li>{@code jcr:content/associatedContent} lists the paths of the associated collections ({@code sling/collection}
 * resources, adapted to {@link ResourceCollection} by Sling's own adapter factory); other paths are left out.</li>
 * </ul>
 */
final class ContentFragments implements ContentFragment {

    private static final String MASTER = "master";

    private final Resource resource;
    private final Resource content;

    private ContentFragments(Resource resource, Resource content) {
        this.resource = resource;
        this.content = content;
    }

    /** The fragment of a resource, or null when it is not one. */
    static ContentFragment of(Resource resource) {
        Resource content = resource.getChild("jcr:content");
        return content != null && content.getValueMap().get("contentFragment", false) ? new ContentFragments(resource, content) : null;
    }

    @Override
    public Iterator<ContentElement> getElements() {
        List<ContentElement> elements = new ArrayList<>();
        Resource master = content.getChild("data/" + MASTER);
        if (master != null) {
            ValueMap properties = master.getValueMap();
            List<String> fields = new ArrayList<>();
            Resource model = model();
            Resource items = model == null ? null : model.getChild("jcr:content/model/cq:dialog/content/items");
            if (items != null) {
                items.getChildren().forEach(field -> fields.add(field.getValueMap().get("name", String.class)));
            }
            List<String> names = new ArrayList<>(new TreeSet<>(properties.keySet()));
            names.removeIf(name -> name.contains(":"));
            names.sort(Comparator.comparingInt(name -> fields.contains(name) ? fields.indexOf(name) : fields.size()));
            for (String name : names) {
                String text = String.join("\n", properties.get(name, new String[0]));
                elements.add(() -> text);
            }
        }
        return elements.iterator();
    }

    /** The model the fragment names in {@code jcr:content/data/cq:model}, or null. */
    private Resource model() {
        String path = content.getValueMap().get("data/cq:model", String.class);
        return path == null ? null : resource.getResourceResolver().getResource(path);
    }

    @Override
    public Iterator<Resource> getAssociatedContent() {
        List<Resource> collections = new ArrayList<>();
        for (String path : content.getValueMap().get("associatedContent", new String[0])) {
            Resource collection = resource.getResourceResolver().getResource(path);
            if (collection != null && collection.adaptTo(ResourceCollection.class) != null) {
                collections.add(collection);
            }
        }
        return collections.iterator();
    }

    @Override
    public String getTitle() {
        return content.getValueMap().get("jcr:title", resource.getName());
    }

    @Override
    public FragmentTemplate getTemplate() {
        String path = content.getValueMap().get("data/cq:model", String.class);
        Resource model = model();
        if (model == null) {
            return () -> path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        }
        Resource modelContent = model.getChild("jcr:content");
        ValueMap properties = modelContent == null ? ValueMap.EMPTY : modelContent.getValueMap();
        String title = properties.get("jcr:title", model.getValueMap().get("jcr:title", model.getName()));
        return () -> title;
    }

    @Override
    public Iterator<FragmentVariation> listAllVariations() {
        List<FragmentVariation> variations = new ArrayList<>();
        Resource data = content.getChild("data");
        if (data != null) {
            for (Resource variation : data.getChildren()) {
                if (!MASTER.equals(variation.getName())) {
                    variations.add(new FragmentVariation() {
                    });
                }
            }
        }
        return variations.iterator();
    }
}
