/*
 * Renders a full HTML page for the current resource. It creates a Page use-object once, then reads
 * its properties in a fixed order to write the head: the title, the metadata meta tags, editor
 * connection meta tags, component definition and model script references, script and stylesheet
 * lists, and a service-worker bootstrap script. It then includes the root resource inside the
 * body. Every dynamic value passes through the render context's xss call with a context (text,
 * attribute, uri or unsafe) before it is written. The single `variables` object is the only state
 * the steps share, so every lookup has to come after the use call.
 */
package libs.core.franklin.components.page.v1.page;

import com.adobe.aem.wcm.franklin.use.Page;

import java.io.PrintWriter;
import java.util.Collection;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RuntimeObjectModel;
import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

/**
 * Render unit whose render method writes the whole document to the given writer in one pass; it
 * keeps no fields, so each call starts from fresh locals.
 */
public final class page__002e__html extends RenderUnit {

  @Override
  protected final void render(PrintWriter out, Bindings _global, Bindings _arguments, final RenderContext renderContext) {
    RuntimeObjectModel objectModel = renderContext.getObjectModel();
    // Holds the Page use-object; it stays null until the use call below, and every later
    // resolveProperty reads from it.
    Object variables = null;

    // One collection slot for each repeated list (metadata, scripts, auxiliary scripts, styles);
    // each slot is filled just before its loop and reset to null after it.
    Collection<Object> resolveVariable_9 = null;
    Collection<Object> resolveVariable_28 = null;
    Collection<Object> resolveVariable_36 = null;
    Collection<Object> resolveVariable_49 = null;
    out.write("\n<!DOCTYPE html>\n");
    // Instantiates the Page use-class with an empty options map; this must happen before any
    // property is resolved.
    variables = renderContext.call("use", Page.class.getName(), obj());
    out.write("<html>\n\n<head>\n\n    <title>");
    Object resolveVariable_6 = objectModel.resolveProperty(variables, "title");
    // The title is escaped for the text context because it is written as element content, not as
    // an attribute value.
    Object xss_7_0 = renderContext.call("xss", resolveVariable_6, "text");
    out.write(objectModel.toString(xss_7_0));
    out.write("</title>\n    ");
    Object resolveVariable_11 = objectModel.resolveProperty(variables, "metadata");
    // Converts the metadata property into a collection; if the result is empty, count is 0 and no
    // meta tags are written.
    resolveVariable_9 = resolveVariable_9 == null ? objectModel.toCollection(resolveVariable_11) : resolveVariable_9;
    long count_8 = resolveVariable_9.size();
    if (count_8 > 0) {
      long end_8 = count_8;
      if (0 < count_8 && end_8 > 0) {
        if (resolveVariable_9 == null) {
          resolveVariable_9 = objectModel.toCollection(resolveVariable_11);
        }
        long i_8 = 0;
        for (Object item : resolveVariable_9) {
          // The index stays within 0..count for each element of the collection, so every element
          // is rendered.
          boolean repeat_8 = i_8 >= 0 && i_8 <= end_8;
          if (repeat_8) {
            out.write("<meta");
            Object resolveVariable_15 = objectModel.resolveProperty(item, "property");
            Object xss_16_0 = renderContext.call("xss", resolveVariable_15, "attribute");
            Object resolveVariable_17 = xss_16_0;
            // An attribute is written only when the escaped value is non-null and non-empty and
            // the raw value is neither "" nor false. For example, property "og:title" gives `
            // property="og:title"`, while "" or false drops the attribute entirely.
            Boolean notEmpty_18 = null != xss_16_0 && !"".equals(xss_16_0) && !"".equals(resolveVariable_15) && !Boolean.valueOf(false).equals(resolveVariable_15);
            if (notEmpty_18.booleanValue()) {
              out.write(" property");
              // A raw value of Boolean true emits the bare attribute name with no ="..." part.
              Boolean eq_19 = Boolean.valueOf(true).equals(resolveVariable_15);
              if (!eq_19.booleanValue()) {
                out.write("=\"");
                out.write(objectModel.toString(resolveVariable_17));
                out.write("\"");
              }
            }
            // name and content follow the same emit-or-omit rule as property, so a meta tag can
            // carry any subset of the three attributes, or none.
            Object resolveVariable_20 = objectModel.resolveProperty(item, "name");
            Object xss_21_0 = renderContext.call("xss", resolveVariable_20, "attribute");
            Object resolveVariable_22 = xss_21_0;
            Boolean notEmpty_23 = null != xss_21_0 && !"".equals(xss_21_0) && !"".equals(resolveVariable_20) && !Boolean.valueOf(false).equals(resolveVariable_20);
            if (notEmpty_23.booleanValue()) {
              out.write(" name");
              Boolean eq_24 = Boolean.valueOf(true).equals(resolveVariable_20);
              if (!eq_24.booleanValue()) {
                out.write("=\"");
                out.write(objectModel.toString(resolveVariable_22));
                out.write("\"");
              }
            }
            Object resolveVariable_25 = objectModel.resolveProperty(item, "content");
            Object xss_26_0 = renderContext.call("xss", resolveVariable_25, "attribute");
            Object resolveVariable_27 = xss_26_0;
            Boolean notEmpty_28 = null != xss_26_0 && !"".equals(xss_26_0) && !"".equals(resolveVariable_25) && !Boolean.valueOf(false).equals(resolveVariable_25);
            if (notEmpty_28.booleanValue()) {
              out.write(" content");
              Boolean eq_29 = Boolean.valueOf(true).equals(resolveVariable_25);
              if (!eq_29.booleanValue()) {
                out.write("=\"");
                out.write(objectModel.toString(resolveVariable_27));
                out.write("\"");
              }
            }
            out.write("/>\n");
          }
          i_8++;
        }
      }
    }
    resolveVariable_9 = null;
    out.write("\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>\n    \n    <meta name=\"urn:adobe:aue:system:aemconnection\"");
    // The connection value is the literal "aem:" followed by the attribute-escaped
    // editorConnection. The content attribute is written unconditionally, even when the property
    // is empty.
    String resolveVariable_30 = "aem:";
    Object resolveVariable_32 = objectModel.resolveProperty(variables, "editorConnection");
    Object xss_33_0 = renderContext.call("xss", resolveVariable_32, "attribute");
    resolveVariable_30 += objectModel.toString(xss_33_0);
    out.write(" content=\"");
    out.write(objectModel.toString(resolveVariable_30));
    out.write("\"");
    out.write("/>\n    <script type=\"application/vnd.adobe.aue.component+json\"");
    Object resolveVariable_34 = objectModel.resolveProperty(variables, "componentDefinition");
    // Escaped for the uri context because it becomes a src. If the property is missing, empty or
    // false, the script tag is still written, but without src.
    Object xss_35_0 = renderContext.call("xss", resolveVariable_34, "uri");
    Object uriContent_35 = xss_35_0;
    Boolean notEmpty_37 = null != xss_35_0 && !"".equals(xss_35_0) && !"".equals(resolveVariable_34) && !Boolean.valueOf(false).equals(resolveVariable_34);
    if (notEmpty_37.booleanValue()) {
      out.write(" src");
      Boolean eq_38 = Boolean.valueOf(true).equals(resolveVariable_34);
      if (!eq_38.booleanValue()) {
        out.write("=\"");
        out.write(objectModel.toString(uriContent_35));
        out.write("\"");
      }
    }
    out.write("></script>\n    <script type=\"application/vnd.adobe.aue.model+json\"");
    Object resolveVariable_39 = objectModel.resolveProperty(variables, "componentModels");
    // componentModels follows the same rule: its script tag is always written, and src is added
    // only for a usable uri value.
    Object xss_40_0 = renderContext.call("xss", resolveVariable_39, "uri");
    Object resolveVariable_41 = xss_40_0;
    Boolean notEmpty_42 = null != xss_40_0 && !"".equals(xss_40_0) && !"".equals(resolveVariable_39) && !Boolean.valueOf(false).equals(resolveVariable_39);
    if (notEmpty_42.booleanValue()) {
      out.write(" src");
      Boolean eq_43 = Boolean.valueOf(true).equals(resolveVariable_39);
      if (!eq_43.booleanValue()) {
        out.write("=\"");
        out.write(objectModel.toString(resolveVariable_41));
        out.write("\"");
      }
    }
    out.write("></script>\n    \n    <meta name=\"urn:adobe:aue:config:legacyCors\" value=\"true\"/>\n    <meta name=\"urn:adobe:aem:editor:aemconnection\"");
    String resolveVariable_45 = "aem:";
    // editorConnection is resolved a second time for a second meta tag under another name; both
    // tags carry the same "aem:"-prefixed value.
    Object resolveVariable_47 = objectModel.resolveProperty(variables, "editorConnection");
    Object xss_48_0 = renderContext.call("xss", resolveVariable_47, "attribute");
    resolveVariable_45 += objectModel.toString(xss_48_0);
    out.write(" content=\"");
    out.write(objectModel.toString(resolveVariable_45));
    out.write("\"");
    out.write("/>\n    \n    ");
    Object resolveVariable_51 = objectModel.resolveProperty(variables, "scripts");
    // Each script entry yields a script element with an optional src (uri context) and an optional
    // type (attribute context); an empty list writes nothing.
    resolveVariable_28 = resolveVariable_28 == null ? objectModel.toCollection(resolveVariable_51) : resolveVariable_28;
    long count_29 = resolveVariable_28.size();
    if (count_29 > 0) {
      long end_29 = count_29;
      if (0 < count_29 && end_29 > 0) {
        if (resolveVariable_28 == null) {
          resolveVariable_28 = objectModel.toCollection(resolveVariable_51);
        }
        long i_29 = 0;
        for (Object script : resolveVariable_28) {
          boolean repeat_29 = i_29 >= 0 && i_29 <= end_29;
          if (repeat_29) {
            out.write("<script");
            Object resolveVariable_52 = objectModel.resolveProperty(script, "src");
            Object xss_53_0 = renderContext.call("xss", resolveVariable_52, "uri");
            Object resolveVariable_54 = xss_53_0;
            Boolean notEmpty_55 = null != xss_53_0 && !"".equals(xss_53_0) && !"".equals(resolveVariable_52) && !Boolean.valueOf(false).equals(resolveVariable_52);
            if (notEmpty_55.booleanValue()) {
              out.write(" src");
              Boolean eq_56 = Boolean.valueOf(true).equals(resolveVariable_52);
              if (!eq_56.booleanValue()) {
                out.write("=\"");
                out.write(objectModel.toString(resolveVariable_54));
                out.write("\"");
              }
            }
            Object resolveVariable_58 = objectModel.resolveProperty(script, "type");
            Object xss_59_0 = renderContext.call("xss", resolveVariable_58, "attribute");
            Object resolveVariable_60 = xss_59_0;
            Boolean notEmpty_61 = null != xss_59_0 && !"".equals(xss_59_0) && !"".equals(resolveVariable_58) && !Boolean.valueOf(false).equals(resolveVariable_58);
            if (notEmpty_61.booleanValue()) {
              out.write(" type");
              Boolean eq_62 = Boolean.valueOf(true).equals(resolveVariable_58);
              if (!eq_62.booleanValue()) {
                out.write("=\"");
                out.write(objectModel.toString(resolveVariable_60));
                out.write("\"");
              }
            }
            out.write("></script>\n");
          }
          i_29++;
        }
      }
    }
    resolveVariable_28 = null;
    out.write("\n    ");
    // Auxiliary scripts are rendered exactly like the scripts list and placed after it, so they
    // appear later in the head.
    Object resolveVariable_64 = objectModel.resolveProperty(variables, "auxiliaryScripts");
    resolveVariable_36 = resolveVariable_36 == null ? objectModel.toCollection(resolveVariable_64) : resolveVariable_36;
    long count_37 = resolveVariable_36.size();
    if (count_37 > 0) {
      long end_37 = count_37;
      if (0 < count_37 && end_37 > 0) {
        if (resolveVariable_36 == null) {
          resolveVariable_36 = objectModel.toCollection(resolveVariable_64);
        }
        long i_37 = 0;
        for (Object script : resolveVariable_36) {
          boolean repeat_37 = i_37 >= 0 && i_37 <= end_37;
          if (repeat_37) {
            out.write("<script");
            Object resolveVariable_65 = objectModel.resolveProperty(script, "src");
            Object xss_66_0 = renderContext.call("xss", resolveVariable_65, "uri");
            Object resolveVariable_67 = xss_66_0;
            Boolean notEmpty_68 = null != xss_66_0 && !"".equals(xss_66_0) && !"".equals(resolveVariable_65) && !Boolean.valueOf(false).equals(resolveVariable_65);
            if (notEmpty_68.booleanValue()) {
              out.write(" src");
              Boolean eq_69 = Boolean.valueOf(true).equals(resolveVariable_65);
              if (!eq_69.booleanValue()) {
                out.write("=\"");
                out.write(objectModel.toString(resolveVariable_67));
                out.write("\"");
              }
            }
            Object resolveVariable_71 = objectModel.resolveProperty(script, "type");
            Object xss_72_0 = renderContext.call("xss", resolveVariable_71, "attribute");
            Object resolveVariable_73 = xss_72_0;
            Boolean notEmpty_74 = null != xss_72_0 && !"".equals(xss_72_0) && !"".equals(resolveVariable_71) && !Boolean.valueOf(false).equals(resolveVariable_71);
            if (notEmpty_74.booleanValue()) {
              out.write(" type");
              Boolean eq_75 = Boolean.valueOf(true).equals(resolveVariable_71);
              if (!eq_75.booleanValue()) {
                out.write("=\"");
                out.write(objectModel.toString(resolveVariable_73));
                out.write("\"");
              }
            }
            out.write("></script>\n");
          }
          i_37++;
        }
      }
    }
    resolveVariable_36 = null;
    out.write("\n    ");
    // Each style entry becomes a stylesheet link. href is omitted when the entry's href is empty
    // or false, or escapes to null, which leaves a link with only rel.
    Object resolveVariable_77 = objectModel.resolveProperty(variables, "styles");
    resolveVariable_49 = resolveVariable_49 == null ? objectModel.toCollection(resolveVariable_77) : resolveVariable_49;
    long count_50 = resolveVariable_49.size();
    if (count_50 > 0) {
      long end_50 = count_50;
      if (0 < count_50 && end_50 > 0) {
        if (resolveVariable_49 == null) {
          resolveVariable_49 = objectModel.toCollection(resolveVariable_77);
        }
        long i_50 = 0;
        for (Object style : resolveVariable_49) {
          boolean repeat_50 = i_50 >= 0 && i_50 <= end_50;
          if (repeat_50) {
            out.write("<link rel=\"stylesheet\"");
            Object resolveVariable_78 = objectModel.resolveProperty(style, "href");
            Object xss_79_0 = renderContext.call("xss", resolveVariable_78, "uri");
            Object resolveVariable_80 = xss_79_0;
            Boolean notEmpty_81 = null != xss_79_0 && !"".equals(xss_79_0) && !"".equals(resolveVariable_78) && !Boolean.valueOf(false).equals(resolveVariable_78);
            if (notEmpty_81.booleanValue()) {
              out.write(" href");
              Boolean eq_82 = Boolean.valueOf(true).equals(resolveVariable_78);
              if (!eq_82.booleanValue()) {
                out.write("=\"");
                out.write(objectModel.toString(resolveVariable_80));
                out.write("\"");
              }
            }
            out.write("/>\n");
          }
          i_50++;
        }
      }
    }
    resolveVariable_49 = null;
    out.write("\n    <script type=\"module\">");
    // The module script is built as one string: the escaped base value is spliced between the
    // quotes of basePath, and the rest of the script follows.
    String heredoc_84 =
      "\n        (async () => {\n          if (\"serviceWorker\" in navigator) {\n            try {\n              const basePath = \"";
    Object resolveVariable_85 = objectModel.resolveProperty(variables, "base");
    // The unsafe context is used for base, so it enters the script text without attribute or uri
    // escaping.
    Object xss_86_0 = renderContext.call("xss", resolveVariable_85, "unsafe");
    heredoc_84 += objectModel.toString(xss_86_0);
    // The script registers basePath + ".resource/sw.js" with scope basePath only when the current
    // path starts with basePath. For example, base "/content/site" and path "/content/site/en"
    // register /content/site.resource/sw.js. The page then reloads until a service worker controls
    // it, and any registration error is logged to the console.
    heredoc_84 +=
      "\";\n              if (window.location.pathname.startsWith(basePath)) {\n                // only register service worker if the location is within the controlled base path\n                await navigator.serviceWorker.register(basePath + '.resource/sw.js', { scope: basePath });\n                // reload as long as the page is not controlled by the service worker\n                if (!navigator.serviceWorker.controller) window.location.reload();\n              }\n            } catch (error) {\n              console.error(`Registration failed with "
      + "${error}"
      + "`);\n            }\n          }\n        })();\n    ";
    out.write(objectModel.toString(heredoc_84));
    out.write("</script>\n</head>\n\n<body>\n    ");
    Object resolveVariable_88 = objectModel.resolveProperty(variables, "root");
    // Includes the resource named by root with an empty options map and writes its markup as the
    // entire body content; this is the last dynamic step.
    Object includeResource_89_0 = renderContext.call("includeResource", resolveVariable_88, obj());
    out.write(objectModel.toString(includeResource_89_0));
    out.write("\n</body>\n\n</html>\n");
  }
}
