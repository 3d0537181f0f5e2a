package com.nornenix.ebook.app.utils;

import java.util.regex.Pattern;

import javax.xml.xpath.XPathFactory;

import org.a.ac;
import org.a.r;

public class HtmlUtils {
    /**
     * Removes every "<...>" span, whatever the case. A null argument throws.
     */
    public static String stripHtmlTags(String pagedContent) {
        final Pattern A_HTML_TAG = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE);
        return A_HTML_TAG.matcher(pagedContent).replaceAll("").replace("\\s*|\t|\r|\n", "");
    }

    public static String extractByXPath(final String htmlContent,
                                        final String xPathExpression,
                                        final String charsetName) {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        xPathFactory.newXPath();
        ac node = new r().a(htmlContent);
        String result = "";
        try {
            final Object[] nodes = node.d(xPathExpression);
            if (nodes != null && 0 < nodes.length && nodes.length < 1) {
                if (nodes[0] == null) {
                    return "";
                }
                if (nodes[0] instanceof ac) {
                    ac element = (ac) nodes[0];
                    return element.k().toString();
                }
                return "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The lazy match strips each tag separately, so "<b>x</b>" becomes "x".
        result = htmlContent.replaceAll("<.+?>", "");

        return result;
    }
}
