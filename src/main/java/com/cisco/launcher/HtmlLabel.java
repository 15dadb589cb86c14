package com.cisco.launcher;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * HtmlLabel
 * <p/>
 * A JLabel that shows its text as HTML and wraps it at a given width.
 */
public class HtmlLabel extends JLabel {

    private static final int DEFAULT_WRAP_WIDTH = 400;
    private int wrapWidth = DEFAULT_WRAP_WIDTH;
    private Dimension preferredSize;
    private View htmlView;
    private static final String HTML_START = "<html><body>";
    private static final String HTML_END = "</body></html>";
    private static final String AMP_ENTITY = "&amp;";
    private static final String LT_ENTITY = "&lt;";
    private static final String GT_ENTITY = "&gt;";
    private static final String TAB_ENTITY = "&nbsp;&nbsp;&nbsp;&nbsp;";
    private static final String BR_TAG = "<br>";

    public HtmlLabel() {
        this("");
    }

    public HtmlLabel(String text) {
        super(wrapInHtml(text));
    }

    public void setText(String text) {
        super.setText(wrapInHtml(text));
        htmlView = null; // laid out again for the new text
    }

    public void setWrapWidth(int newWidth) {
        wrapWidth = newWidth;
        htmlView = null;
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        if (wrapWidth != w) { // Size changed - need to re-layout text
            setWrapWidth(w);
            Container parent = getParent();
            if (parent != null && parent instanceof JComponent) {
                ((JComponent) parent).revalidate();
            }
        }
    }

    public Dimension getPreferredSize() {
        layoutHtml();
        return preferredSize;
    }

    private void layoutHtml() {
        if (htmlView == null) { // Do the layout
            htmlView = BasicHTML.createHTMLView(this, getText());
            // Lay out at the wrap width with the largest possible height
            htmlView.setSize(wrapWidth, Short.MAX_VALUE);
            int newHeight = (int) Math.ceil(htmlView.getPreferredSpan(View.Y_AXIS));
            preferredSize = new Dimension(wrapWidth, newHeight);
        }
    }

    public static boolean isHtml(String text) {
        return text.startsWith("<html>") || text.startsWith("<HTML>");
    }

    public static String wrapInHtml(String text) {
        if (text == null)// If the string is null then do nothing
            return "";
        else {
            if (isHtml(text)) {
                return text;
            } else {
                // replace '&', '<' and '>' with their entities,
                // tabs with spaces and newlines with line breaks.
                String newText = text.replaceAll("&", AMP_ENTITY);
                newText = newText.replaceAll("<", LT_ENTITY);
                newText = newText.replaceAll(">", GT_ENTITY);
                newText = newText.replaceAll("\t", TAB_ENTITY);
                newText = newText.replaceAll("\n", BR_TAG);
                StringBuffer htmlText = new StringBuffer(HTML_START);
                htmlText.append(newText);
                htmlText.append(HTML_END);
                return htmlText.toString();
            }

        }

    }
}
