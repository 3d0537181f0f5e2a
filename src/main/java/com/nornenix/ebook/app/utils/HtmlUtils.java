/*
 * Turns HTML into plain text. stripHtmlTags removes tags and whitespace with regexes.
 * extractByXPath parses the page with HtmlCleaner, takes the first XPath match and runs it through
 * dropText; if nothing matches or evaluation throws, it strips the tags of the whole input
 * instead.
 */
package com.nornenix.ebook.app.utils;

import java.util.regex.Pattern;

import javax.xml.xpath.XPathFactory;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class HtmlUtils {
    /**
     * Removes every "<...>" span, whatever the case, and all whitespace. A null argument throws.
     */
    public static String stripHtmlTags(String pagedContent) {
        final Pattern A_HTML_TAG = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE);
        return A_HTML_TAG.matcher(pagedContent).replaceAll("").replaceAll("\\s*|\t|\r|\n", "");
    }

    public static String extractByXPath(final String htmlContent,
                                        final String xPathExpression,
                                        final String replacement) {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        xPathFactory.newXPath();
        TagNode node = new HtmlCleaner().clean(htmlContent);
        String result = "";
        try {
            final Object[] nodes = node.evaluateXPath(xPathExpression);
            if (nodes != null && 0 < nodes.length) {
                if (nodes[0] == null) {
                    return "";
                }
                // An element match gives its text content without markup. Any other kind of match,
                // such as an attribute or string result, is used through toString.
                if (nodes[0] instanceof TagNode) {
                    TagNode element = (TagNode) nodes[0];
                    return dropText(element.getText().toString(), replacement);
                }
                return dropText(nodes[0].toString(), replacement);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the expression matches nothing or throws. The lazy pattern removes each tag
        // on its own, rather than everything between the first "<" and the last ">".
        result = htmlContent.replaceAll("<.+?>", "");

        return dropText(result, replacement);
    }

    /** The text without each occurrence of the replacement rule (a site's own line, such as an ad). */
    private static String dropText(String text, String replacement) {
        return replacement == null ? text : text.replace(replacement, "");
    }
}
