/*
 * Renders the card shown for one configuration resource in a collection view, writing HTML
 * straight to the given PrintWriter. render first obtains an IConfMeta use-object for the current
 * resource; that object supplies the title, the modified and published dates and the quick-action
 * rels that every card reads. It then tests three conditions in turn: the resource's
 * jcr:primaryType, and whether jcr:content/dataSourceType strictly equals SHARE_POINT or
 * SHARE_POINT_LIST. It writes a card for each test that passes, then always writes a quick-actions
 * block. Each dynamic value goes through the render context's xss call with a text, attribute or
 * uri context before it is written, and localized labels use the request locale.
 */
package libs.cq.sharepoint.components.configurations.views.card;

import com.adobe.cq.cloudconfig.ui.IConfMeta;
import com.adobe.cq.cloudconfig.ui.commons.DateFormatter;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.compiler.expression.nodes.BinaryOperator;
import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

/**
 * Render unit with no fields; all state lives in locals of render, so one instance keeps nothing
 * between calls.
 */
public final class card__002e__html extends RenderUnit {
    /**
     * Writes the markup in document order, so the order of the out.write calls is the order of the
     * HTML. The resource and request bindings must be present in _global for the path, type,
     * data-source and locale lookups to resolve.
     */
    protected final void render(PrintWriter out, Bindings _global, Bindings _dynamic, RenderContext renderContext) {
        // Holds the IConfMeta use-object once it is set below. Every card and the quick-actions
        // loop read from it, so it must be assigned before any of them runs.
        Object configuration0 = null;
        Object resource0 = _global.get("resource");
        Object request0 = _global.get("request");
        // Each date variable first holds the raw date, for the truthiness test, and is then
        // overwritten with a DateFormatter object whose date property is the text that gets shown.
        Object datalastModified0 = null;
        Object datalastPublished0 = null;
        // Holds the quick-action rels as a collection while the loop runs; it is set to null again
        // after the loop.
        Collection collectionList0$2 = null;
        Object quickActions1 = null;
        Object quickaction1$7 = null;
        // One scratch string shared by every inline text and href below. Each use starts by
        // resetting it to an empty string, so no earlier content leaks into the next element.
        String inlineStringBuilder1$12 = null;

        out.write("\n");
        // The use-object is created with no extra arguments, so it can only work from the context
        // the render call supplies.
        configuration0 = renderContext.call("use", IConfMeta.class.getName(), obj());
        out.write("\n\n    \n    ");
        // The first card is written whenever the resource's primary type is not cq:Page. This test
        // does not depend on dataSourceType, so for a matching resource this card can be written
        // alongside one of the SharePoint cards below.
        final boolean notEq2 = !BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(resource0, "jcr:primaryType"), "cq:Page");
        if (notEq2) {
            out.write("<coral-card class=\"foundation-collection-navigator\" variant=\"inverted\"");
            // The resource path becomes the collection item id that the surrounding collection
            // uses to identify this card.
            Object attr0$3 = renderContext.getObjectModel().resolveProperty(resource0, "path");
            Object value1$4 = renderContext.call("xss", attr0$3, "attribute");
            // The attribute is written only if the escaped value is non-null and non-empty and the
            // raw value is neither an empty string nor Boolean false. For example, the path
            // /conf/a gives data-foundation-collection-item-id="/conf/a".
            boolean display1$5 = null != value1$4 && !"".equals(value1$4) && !"".equals(attr0$3) && !Boolean.valueOf(false).equals(attr0$3);
            if (display1$5) {
                out.write(" data-foundation-collection-item-id");
                // A raw value of Boolean true writes the bare attribute name with no ="..." part;
                // any other displayable value writes the escaped value in quotes.
                boolean hasContent0$6 = Boolean.valueOf(true).equals(attr0$3);
                if (!hasContent0$6) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(value1$4));
                    out.write("\"");
                }
            }
            out.write(">\n        <coral-card-content>\n            ");
            // This evaluates the same primary-type test as the enclosing block, so the Folder
            // context line is written whenever this card is.
            final boolean notEq3 = !BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(resource0, "jcr:primaryType"), "cq:Page");
            if (notEq3) {
                out.write("<coral-card-context>");
                // The Folder label is translated for the request locale and then escaped as text
                // before it is written.
                Object xss0$4 = renderContext.call("xss", renderContext.call("i18n", "Folder", obj().with("locale", renderContext.getObjectModel().resolveProperty(request0, "locale")).with("i18n", null)), "text");
                out.write(renderContext.getObjectModel().toString(xss0$4));
                out.write("</coral-card-context>");
            }
            out.write("\n            <coral-card-title class=\"foundation-collection-item-title\">");
            // The title comes from the use-object, not from the resource, and is escaped for text
            // content.
            Object xss1$5 = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(configuration0, "title"), "text");
            out.write(renderContext.getObjectModel().toString(xss1$5));
            out.write("</coral-card-title>\n        </coral-card-content>\n        <meta class=\"foundation-collection-quickactions\"");
            // If quickactionsRels reports isEmpty as true, the single word none is joined instead.
            // Otherwise the rels are joined with spaces, so the rels a and b become "a b" in
            // data-foundation-collection-quickactions-rel.
            Object attr1$7 = renderContext.call("join", renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(configuration0, "quickactionsRels"), "isEmpty")) ? "none" : renderContext.getObjectModel().resolveProperty(configuration0, "quickactionsRels"), " ");
            Object value3$8 = renderContext.call("xss", attr1$7, "attribute");
            boolean display3$9 = null != value3$8 && !"".equals(value3$8) && !"".equals(attr1$7) && !Boolean.valueOf(false).equals(attr1$7);
            if (display3$9) {
                out.write(" data-foundation-collection-quickactions-rel");
                boolean hasContent2$10 = Boolean.valueOf(true).equals(attr1$7);
                if (!hasContent2$10) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(value3$8));
                    out.write("\"");
                }
            }
            out.write("/>\n    </coral-card>");
        }
        out.write("\n\n\n    \n    ");
        // Document-library card. Strict string equality means this block and the SHARE_POINT_LIST
        // block below cannot both run for the same resource.
        final boolean eq1 = BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(resource0, "jcr:content/dataSourceType"), "SHARE_POINT");
        if (eq1) {
            out.write("<coral-card");
            // The same item-id rule as the first card applies, keyed on the resource path.
            Object attr2$11 = renderContext.getObjectModel().resolveProperty(resource0, "path");
            Object value5$12 = renderContext.call("xss", attr2$11, "attribute");
            boolean display5$13 = null != value5$12 && !"".equals(value5$12) && !"".equals(attr2$11) && !Boolean.valueOf(false).equals(attr2$11);
            if (display5$13) {
                out.write(" data-foundation-collection-item-id");
                boolean hasContent4$14 = Boolean.valueOf(true).equals(attr2$11);
                if (!hasContent4$14) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(value5$12));
                    out.write("\"");
                }
            }
            // Exposes the raw dataSourceType on the card, so in this block data-source-type is
            // SHARE_POINT.
            Object attr3$15 = renderContext.getObjectModel().resolveProperty(resource0, "jcr:content/dataSourceType");
            Object value7$16 = renderContext.call("xss", attr3$15, "attribute");
            boolean display7$17 = null != value7$16 && !"".equals(value7$16) && !"".equals(attr3$15) && !Boolean.valueOf(false).equals(attr3$15);
            if (display7$17) {
                out.write(" data-source-type");
                boolean hasContent6$18 = Boolean.valueOf(true).equals(attr3$15);
                if (!hasContent6$18) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(value7$16));
                    out.write("\"");
                }
            }
            out.write(">\n        <coral-card-asset>\n            <coral-icon icon=\"MicrosoftSharePointLogo\" size=\"XXL\"></coral-icon>\n        </coral-card-asset>\n        <coral-card-info></coral-card-info>\n        <coral-card-content>\n            <coral-card-context>");
            // Fixed context label for this card type, translated for the request locale and
            // escaped as text.
            Object xss2$19 = renderContext.call("xss", renderContext.call("i18n", "Microsoft SharePoint Document Library Configuration", obj().with("locale", renderContext.getObjectModel().resolveProperty(request0, "locale")).with("i18n", null)), "text");
            out.write(renderContext.getObjectModel().toString(xss2$19));
            out.write("</coral-card-context>\n            <coral-card-title class=\"foundation-collection-item-title\">");
            Object xss3$20 = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(configuration0, "title"), "text");
            out.write(renderContext.getObjectModel().toString(xss3$20));
            out.write("</coral-card-title>\n            <coral-card-propertylist>\n                ");
            // The raw lastModifiedDate decides whether the Modified property is shown. A null or
            // otherwise falsy date skips the whole property element.
            datalastModified0 = renderContext.getObjectModel().resolveProperty(configuration0, "lastModifiedDate");
            final boolean toBoolean4 = renderContext.getObjectModel().toBoolean(datalastModified0);
            if (toBoolean4) {
                out.write("<coral-card-property icon=\"edit\"");
                // The localized Modified label goes into the title attribute and is escaped for
                // attribute context.
                Object attr4$21 = renderContext.call("i18n", "Modified", obj().with("locale", renderContext.getObjectModel().resolveProperty(request0, "locale")).with("i18n", null));
                Object value9$22 = renderContext.call("xss", attr4$21, "attribute");
                boolean display9$23 = null != value9$22 && !"".equals(value9$22) && !"".equals(attr4$21) && !Boolean.valueOf(false).equals(attr4$21);
                if (display9$23) {
                    out.write(" title");
                    boolean hasContent8$24 = Boolean.valueOf(true).equals(attr4$21);
                    if (!hasContent8$24) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(value9$22));
                        out.write("\"");
                    }
                }
                out.write(">\n                    ");
                // Replaces the raw date with a DateFormatter built from the same date with
                // relativeFormat r. The date text read further down must come after this
                // assignment, or it would read date from the raw value instead.
                datalastModified0 = renderContext.call("use", DateFormatter.class.getName(), obj().with("date", renderContext.getObjectModel().resolveProperty(configuration0, "lastModifiedDate")).with("relativeFormat", "r"));
                out.write("<time");
                // The datetime attribute uses the raw date's timeInMillis. Because
                // datalastModified0 now holds the formatter, lastModifiedDate is resolved again
                // from the use-object here.
                Object attr5$25 = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(configuration0, "lastModifiedDate"), "timeInMillis");
                Object value11$26 = renderContext.call("xss", attr5$25, "attribute");
                boolean display11$27 = null != value11$26 && !"".equals(value11$26) && !"".equals(attr5$25) && !Boolean.valueOf(false).equals(attr5$25);
                if (display11$27) {
                    out.write(" datetime");
                    boolean hasContent10$28 = Boolean.valueOf(true).equals(attr5$25);
                    if (!hasContent10$28) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(value11$26));
                        out.write("\"");
                    }
                }
                out.write(">");
                // Builds the time element's text as indentation, then the escaped formatted date,
                // then indentation, and writes it in one piece.
                inlineStringBuilder1$12 = "";
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                        ";
                // Reads date from the DateFormatter, not from the raw configuration date.
                Object inlineStringExpr1$13 = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(datalastModified0, "date"), "text");
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + renderContext.getObjectModel().toString(inlineStringExpr1$13);
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                    ";
                out.write(renderContext.getObjectModel().toString(inlineStringBuilder1$12));
                out.write("</time>\n                </coral-card-property>");
            }
            out.write("\n                ");
            // Same pattern as Modified: the raw lastPublishedDate gates the Published property
            // with the globe icon.
            datalastPublished0 = renderContext.getObjectModel().resolveProperty(configuration0, "lastPublishedDate");
            final boolean toBoolean7 = renderContext.getObjectModel().toBoolean(datalastPublished0);
            if (toBoolean7) {
                out.write("<coral-card-property icon=\"globe\"");
                Object attr6$29 = renderContext.call("i18n", "Published", obj().with("locale", renderContext.getObjectModel().resolveProperty(request0, "locale")).with("i18n", null));
                Object value13$30 = renderContext.call("xss", attr6$29, "attribute");
                boolean display13$31 = null != value13$30 && !"".equals(value13$30) && !"".equals(attr6$29) && !Boolean.valueOf(false).equals(attr6$29);
                if (display13$31) {
                    out.write(" title");
                    boolean hasContent12$32 = Boolean.valueOf(true).equals(attr6$29);
                    if (!hasContent12$32) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(value13$30));
                        out.write("\"");
                    }
                }
                out.write(">\n                    ");
                // The published date is formatted the same way as the modified date, and the
                // formatter replaces the raw value in datalastPublished0.
                datalastPublished0 = renderContext.call("use", DateFormatter.class.getName(), obj().with("date", renderContext.getObjectModel().resolveProperty(configuration0, "lastPublishedDate")).with("relativeFormat", "r"));
                out.write("<time");
                // As with the modified date, timeInMillis is read from the raw published date,
                // resolved again from the use-object.
                Object attr7$33 = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(configuration0, "lastPublishedDate"), "timeInMillis");
                Object value15$34 = renderContext.call("xss", attr7$33, "attribute");
                boolean display15$35 = null != value15$34 && !"".equals(value15$34) && !"".equals(attr7$33) && !Boolean.valueOf(false).equals(attr7$33);
                if (display15$35) {
                    out.write(" datetime");
                    boolean hasContent14$36 = Boolean.valueOf(true).equals(attr7$33);
                    if (!hasContent14$36) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(value15$34));
                        out.write("\"");
                    }
                }
                out.write(">");
                inlineStringBuilder1$12 = "";
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                        ";
                // The shown text is the formatter's date property, escaped as text.
                Object inlineStringExpr2$15 = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(datalastPublished0, "date"), "text");
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + renderContext.getObjectModel().toString(inlineStringExpr2$15);
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                    ";
                out.write(renderContext.getObjectModel().toString(inlineStringBuilder1$12));
                out.write("</time>\n                </coral-card-property>");
            }
            out.write("\n                ");
            // This is the complement of the Published test. For a given lastPublishedDate the card
            // shows either the Published property or this Not published property.
            final boolean notEq4 = !renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(configuration0, "lastPublishedDate"));
            if (notEq4) {
                out.write("<coral-card-property icon=\"globeRemove\">");
                inlineStringBuilder1$12 = "";
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                    ";
                // The Not published label is localized, escaped as text and wrapped in the same
                // indentation pattern as the dates.
                Object inlineStringExpr3$17 = renderContext.call("xss", renderContext.call("i18n", "Not published", obj().with("locale", renderContext.getObjectModel().resolveProperty(request0, "locale")).with("i18n", null)), "text");
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + renderContext.getObjectModel().toString(inlineStringExpr3$17);
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                ";
                out.write(renderContext.getObjectModel().toString(inlineStringBuilder1$12));
                out.write("</coral-card-property>");
            }
            out.write("\n            </coral-card-propertylist>\n        </coral-card-content>\n        <meta class=\"foundation-collection-quickactions\"");
            // The same rule as in the first card: none if the rels report isEmpty as true,
            // otherwise the rels joined with spaces.
            Object attr8$37 = renderContext.call("join", renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(configuration0, "quickactionsRels"), "isEmpty")) ? "none" : renderContext.getObjectModel().resolveProperty(configuration0, "quickactionsRels"), " ");
            Object value17$38 = renderContext.call("xss", attr8$37, "attribute");
            boolean display17$39 = null != value17$38 && !"".equals(value17$38) && !"".equals(attr8$37) && !Boolean.valueOf(false).equals(attr8$37);
            if (display17$39) {
                out.write(" data-foundation-collection-quickactions-rel");
                boolean hasContent16$40 = Boolean.valueOf(true).equals(attr8$37);
                if (!hasContent16$40) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(value17$38));
                    out.write("\"");
                }
            }
            out.write("/>\n    </coral-card>");
        }
        out.write("\n\n    ");
        // List card. It mirrors the document-library card but uses a table icon and a different
        // context label, and data-source-type here is SHARE_POINT_LIST.
        final boolean eq5 = BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(resource0, "jcr:content/dataSourceType"), "SHARE_POINT_LIST");
        if (eq5) {
            out.write("<coral-card");
            // The item id is again the resource path, escaped for attribute context.
            Object attr9$41 = renderContext.getObjectModel().resolveProperty(resource0, "path");
            Object value19$42 = renderContext.call("xss", attr9$41, "attribute");
            boolean display19$43 = null != value19$42 && !"".equals(value19$42) && !"".equals(attr9$41) && !Boolean.valueOf(false).equals(attr9$41);
            if (display19$43) {
                out.write(" data-foundation-collection-item-id");
                boolean hasContent18$44 = Boolean.valueOf(true).equals(attr9$41);
                if (!hasContent18$44) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(value19$42));
                    out.write("\"");
                }
            }
            Object attr10$45 = renderContext.getObjectModel().resolveProperty(resource0, "jcr:content/dataSourceType");
            Object value21$46 = renderContext.call("xss", attr10$45, "attribute");
            boolean display21$47 = null != value21$46 && !"".equals(value21$46) && !"".equals(attr10$45) && !Boolean.valueOf(false).equals(attr10$45);
            if (display21$47) {
                out.write(" data-source-type");
                boolean hasContent20$48 = Boolean.valueOf(true).equals(attr10$45);
                if (!hasContent20$48) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(value21$46));
                    out.write("\"");
                }
            }
            out.write(">\n        <coral-card-asset>\n            <coral-icon icon=\"table\" size=\"XXL\"></coral-icon>\n        </coral-card-asset>\n        <coral-card-info></coral-card-info>\n        <coral-card-content>\n            <coral-card-context>");
            // Fixed context label naming the list configuration type, localized for the request
            // locale.
            Object xss4$49 = renderContext.call("xss", renderContext.call("i18n", "Microsoft SharePoint List Configuration", obj().with("locale", renderContext.getObjectModel().resolveProperty(request0, "locale")).with("i18n", null)), "text");
            out.write(renderContext.getObjectModel().toString(xss4$49));
            out.write("</coral-card-context>\n            <coral-card-title class=\"foundation-collection-item-title\">");
            // The title comes from the use-object, as in the other cards.
            Object xss5$50 = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(configuration0, "title"), "text");
            out.write(renderContext.getObjectModel().toString(xss5$50));
            out.write("</coral-card-title>\n            <coral-card-propertylist>\n                ");
            // The modified-date handling repeats the library card's sequence, including reusing
            // datalastModified0 first for the raw date and then for the formatter.
            datalastModified0 = renderContext.getObjectModel().resolveProperty(configuration0, "lastModifiedDate");
            final boolean toBoolean10 = renderContext.getObjectModel().toBoolean(datalastModified0);
            if (toBoolean10) {
                out.write("<coral-card-property icon=\"edit\"");
                Object attr11$51 = renderContext.call("i18n", "Modified", obj().with("locale", renderContext.getObjectModel().resolveProperty(request0, "locale")).with("i18n", null));
                Object value23$52 = renderContext.call("xss", attr11$51, "attribute");
                boolean display23$53 = null != value23$52 && !"".equals(value23$52) && !"".equals(attr11$51) && !Boolean.valueOf(false).equals(attr11$51);
                if (display23$53) {
                    out.write(" title");
                    boolean hasContent22$54 = Boolean.valueOf(true).equals(attr11$51);
                    if (!hasContent22$54) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(value23$52));
                        out.write("\"");
                    }
                }
                out.write(">\n                    ");
                // After this assignment, datalastModified0 holds the formatter whose date property
                // is read for the visible text.
                datalastModified0 = renderContext.call("use", DateFormatter.class.getName(), obj().with("date", renderContext.getObjectModel().resolveProperty(configuration0, "lastModifiedDate")).with("relativeFormat", "r"));
                out.write("<time");
                // The machine-readable datetime again comes from the raw date's timeInMillis.
                Object attr12$55 = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(configuration0, "lastModifiedDate"), "timeInMillis");
                Object value25$56 = renderContext.call("xss", attr12$55, "attribute");
                boolean display25$57 = null != value25$56 && !"".equals(value25$56) && !"".equals(attr12$55) && !Boolean.valueOf(false).equals(attr12$55);
                if (display25$57) {
                    out.write(" datetime");
                    boolean hasContent24$58 = Boolean.valueOf(true).equals(attr12$55);
                    if (!hasContent24$58) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(value25$56));
                        out.write("\"");
                    }
                }
                out.write(">");
                inlineStringBuilder1$12 = "";
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                        ";
                // Visible modified text, escaped as text.
                Object inlineStringExpr4$17 = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(datalastModified0, "date"), "text");
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + renderContext.getObjectModel().toString(inlineStringExpr4$17);
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                    ";
                out.write(renderContext.getObjectModel().toString(inlineStringBuilder1$12));
                out.write("</time>\n                </coral-card-property>");
            }
            out.write("\n                ");
            // The published-date gate works as in the library card: a falsy lastPublishedDate
            // skips this block.
            datalastPublished0 = renderContext.getObjectModel().resolveProperty(configuration0, "lastPublishedDate");
            final boolean toBoolean13 = renderContext.getObjectModel().toBoolean(datalastPublished0);
            if (toBoolean13) {
                out.write("<coral-card-property icon=\"globe\"");
                Object attr13$59 = renderContext.call("i18n", "Published", obj().with("locale", renderContext.getObjectModel().resolveProperty(request0, "locale")).with("i18n", null));
                Object value27$60 = renderContext.call("xss", attr13$59, "attribute");
                boolean display27$61 = null != value27$60 && !"".equals(value27$60) && !"".equals(attr13$59) && !Boolean.valueOf(false).equals(attr13$59);
                if (display27$61) {
                    out.write(" title");
                    boolean hasContent26$62 = Boolean.valueOf(true).equals(attr13$59);
                    if (!hasContent26$62) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(value27$60));
                        out.write("\"");
                    }
                }
                out.write(">\n                    ");
                // The formatter replaces the raw published date for the text written below.
                datalastPublished0 = renderContext.call("use", DateFormatter.class.getName(), obj().with("date", renderContext.getObjectModel().resolveProperty(configuration0, "lastPublishedDate")).with("relativeFormat", "r"));
                out.write("<time");
                Object attr14$63 = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(configuration0, "lastPublishedDate"), "timeInMillis");
                Object value29$64 = renderContext.call("xss", attr14$63, "attribute");
                boolean display29$65 = null != value29$64 && !"".equals(value29$64) && !"".equals(attr14$63) && !Boolean.valueOf(false).equals(attr14$63);
                if (display29$65) {
                    out.write(" datetime");
                    boolean hasContent28$66 = Boolean.valueOf(true).equals(attr14$63);
                    if (!hasContent28$66) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(value29$64));
                        out.write("\"");
                    }
                }
                out.write(">");
                inlineStringBuilder1$12 = "";
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                        ";
                // Visible published text, read from the formatter.
                Object inlineStringExpr5$19 = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(datalastPublished0, "date"), "text");
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + renderContext.getObjectModel().toString(inlineStringExpr5$19);
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                    ";
                out.write(renderContext.getObjectModel().toString(inlineStringBuilder1$12));
                out.write("</time>\n                </coral-card-property>");
            }
            out.write("\n                ");
            // Complement of the Published test above, so exactly one of the two published states
            // is shown on this card.
            final boolean notEq5 = !renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(configuration0, "lastPublishedDate"));
            if (notEq5) {
                out.write("<coral-card-property icon=\"globeRemove\">");
                inlineStringBuilder1$12 = "";
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                    ";
                Object inlineStringExpr6$21 = renderContext.call("xss", renderContext.call("i18n", "Not published", obj().with("locale", renderContext.getObjectModel().resolveProperty(request0, "locale")).with("i18n", null)), "text");
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + renderContext.getObjectModel().toString(inlineStringExpr6$21);
                inlineStringBuilder1$12 = inlineStringBuilder1$12 + "\n                ";
                out.write(renderContext.getObjectModel().toString(inlineStringBuilder1$12));
                out.write("</coral-card-property>");
            }
            out.write("\n            </coral-card-propertylist>\n        </coral-card-content>\n        <meta class=\"foundation-collection-quickactions\"");
            // Quick-action rels for the list card, with the same none fallback when isEmpty is
            // true.
            Object attr15$67 = renderContext.call("join", renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(configuration0, "quickactionsRels"), "isEmpty")) ? "none" : renderContext.getObjectModel().resolveProperty(configuration0, "quickactionsRels"), " ");
            Object value31$68 = renderContext.call("xss", attr15$67, "attribute");
            boolean display31$69 = null != value31$68 && !"".equals(value31$68) && !"".equals(attr15$67) && !Boolean.valueOf(false).equals(attr15$67);
            if (display31$69) {
                out.write(" data-foundation-collection-quickactions-rel");
                boolean hasContent30$70 = Boolean.valueOf(true).equals(attr15$67);
                if (!hasContent30$70) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(value31$68));
                    out.write("\"");
                }
            }
            out.write("/>\n    </coral-card>");
        }
        // The quick-actions block is written after the card blocks whether or not any card was
        // written. Its Select item comes first, before any per-rel items.
        out.write("\n\n    <coral-quickactions target=\"_prev\" alignmy=\"left top\" alignat=\"left top\">\n        <coral-quickactions-item icon=\"check\" class=\"foundation-collection-item-activator\">");
        // The Select label is localized for the request locale and escaped as text.
        Object xss6$71 = renderContext.call("xss", renderContext.call("i18n", "Select", obj().with("locale", renderContext.getObjectModel().resolveProperty(request0, "locale")).with("i18n", null)), "text");
        out.write(renderContext.getObjectModel().toString(xss6$71));
        out.write("</coral-quickactions-item>\n        ");
        // Reads the rels again from the use-object, independently of the joined string used in the
        // meta elements.
        quickActions1 = renderContext.getObjectModel().resolveProperty(configuration0, "quickactionsRels");
        // The rels are converted to a collection and its size is taken as a long. A size of zero
        // skips the loop entirely, leaving only the Select item.
        long end0$3 = (long)((collectionList0$2 = renderContext.getObjectModel().toCollection(quickActions1)).size());
        boolean gt0$4 = end0$3 > 0L;
        if (gt0$4) {
            long count0$5 = end0$3;
            // Since count0$5 equals end0$3, this holds exactly when the size test above passed.
            boolean range0$6 = 0L < end0$3 && count0$5 > 0L;
            if (range0$6) {
                // The collection is converted again only if the earlier conversion left it null.
                if (collectionList0$2 == null)
                    collectionList0$2 = renderContext.getObjectModel().toCollection(quickActions1);
                long end1$8 = end0$3;
                long i0$9 = 0L;
                // The iterator ends the loop: with 2 rels, i takes the values 0 and 1, then
                // hasNext is false. The bound i <= end1$8 is never the limit that stops it.
                for (final Iterator itemList0$6$iter = collectionList0$2.iterator(); itemList0$6$iter.hasNext() && i0$9 >= 0L && i0$9 <= end1$8; i0$9++) {
                    quickaction1$7 = itemList0$6$iter.next();
                    out.write("\n            ");
                    // Only this rel produces a visible item. Any other rel string writes only
                    // whitespace, so the rels [cq-confadmin-admin-actions-properties-activator, x]
                    // yield a single Edit item.
                    final boolean eq6 = BinaryOperator.strictEq(quickaction1$7, "cq-confadmin-admin-actions-properties-activator");
                    if (eq6) {
                        out.write("<coral-quickactions-item icon=\"edit\" class=\"foundation-collection-action\" type=\"anchor\"");
                        inlineStringBuilder1$12 = "";
                        // The href starts with the request context path escaped for uri context,
                        // followed by the fixed properties page path. For example, the context
                        // path /app gives
                        // /app/libs/cq/sharepoint/content/configurations/properties.html.
                        Object inlineStringExpr7$24 = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(request0, "contextPath"), "uri");
                        inlineStringBuilder1$12 = inlineStringBuilder1$12 + renderContext.getObjectModel().toString(inlineStringExpr7$24);
                        inlineStringBuilder1$12 = inlineStringBuilder1$12 + "/libs/cq/sharepoint/content/configurations/properties.html";
                        out.write(" href=\"");
                        out.write(renderContext.getObjectModel().toString(inlineStringBuilder1$12));
                        out.write("\"");
                        out.write(">");
                        // The Edit label is localized and escaped as text.
                        Object xss7$73 = renderContext.call("xss", renderContext.call("i18n", "Edit", obj().with("locale", renderContext.getObjectModel().resolveProperty(request0, "locale")).with("i18n", null)), "text");
                        out.write(renderContext.getObjectModel().toString(xss7$73));
                        out.write("</coral-quickactions-item>");
                    }
                    out.write("\n        ");
                }
            }
        }
        // Clears the collection reference after the loop; nothing later in render reads it.
        collectionList0$2 = null;
        out.write("\n    </coral-quickactions>\n\n");
    }
}
