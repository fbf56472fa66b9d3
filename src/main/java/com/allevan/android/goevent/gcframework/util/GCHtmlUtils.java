package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOFileUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GCHtmlUtils {

	/* STATIC VARIABLES */
	private static StringBuilder colorBuilder = new StringBuilder();
	
	/* INTERFACES */
	public interface OnPrepareWebContentListener {
		
		/**
		 * Receives the finished page after image rewriting, or the rewritten raw body when that
		 * body carries the marker text. It is invoked from onPostExecute, so on the main thread,
		 * and only when a listener was given.
		 */
		public void onWebContentPrepared(String content);
		
	}
	
	/* STATIC METHODS */
	public static void startPreparingWebContent(final Context context, final String bodyContent, final OnPrepareWebContentListener listener) {
		// A new task is built per call because an AsyncTask instance can be executed only once.
		// The three-argument constructor leaves transparentBackground false, so the general color
		// set is used.
		final PrepareWebContentTask task = new PrepareWebContentTask(context, bodyContent, listener);
		
		// The single null argument only satisfies the Void varargs signature, and prepareContent
		// ignores it. execute returns at once and the listener is called later.
		task.execute((Void) null);
	}
	
	public static void startPreparingTransparentBgWebContent(final Context context, final String bodyContent, final OnPrepareWebContentListener listener) {
		// Passing true makes prepareContent choose prepareTransparentWebContent.
		final PrepareWebContentTask task = new PrepareWebContentTask(context, bodyContent, listener, true);
		
		task.execute((Void) null);
	}
	
	private static String prepareGeneralWebContent(final Context context, final String bodyContent) {
	    // The ids fill placeholders 1 to 10 in order: page background, body text, links, link
	    // hover/active, button text, button background, pressed button text, pressed button
	    // background, h1 and h2.
	    return getPreparedWebContent(context, bodyContent,
	                                 "application_general_background", "text", "text_link", "text_pressed", "button_text", "button_background",
	                                 "button_text_pressed", "button_background_pressed", "list_cell_title", "list_cell_text");
	}
	
	private static String prepareTransparentWebContent(final Context context, final String bodyContent) {
		// Uses the same slot order as the general set. Body text, links, link hover and both
		// headings all take onboarding_main_color, and the background id is transparent, while the
		// four button ids match the general set.
		return getPreparedWebContent(context, bodyContent,
				                     "transparent", "onboarding_main_color", "onboarding_main_color", "onboarding_main_color", "button_text", "button_background",
				                     "button_text_pressed", "button_background_pressed", "onboarding_main_color", "onboarding_main_color");
	}

    /**
     * Each color argument is a color id resolved through htmlColor, not a CSS value. bodyContent
     * must be non-null because contains is called on it after formatting.
     */
    public static String getPreparedWebContent(final Context context, final String bodyContent,
                                                final String colorBackground, final String colorText,
                                                final String colorLink, final String colorHighlight,
                                                final String colorButtonText, final String colorButtonBackground,
                                                final String colorButtonTextHighlight, final String colorButtonBackgroundHighlight,
                                                final String colorH1, final String colorH2) {
        // Positional specifiers let one argument fill several places: %2$s colors both body and
        // div#content text, and %6$s appears three times for the button background and its
        // gradient stops. bodyContent goes in as an argument, so percent signs in it are copied
        // literally, but any literal percent sign added to this template must be written as %%.
        String result = String.format("" +
                        "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" +
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\">" +
                        "<head>" +
                        "   <meta http-equiv=\"content-type\" content=\"application/xhtml+xml; charset=utf-8\" />" +
                        "   <meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no, width=device-width\" />" +
                        "   <meta name=\"author\" content=\"Example Media\" />" +
                        "   <style type=\"text/css\">" +
                        "       * {" +
                        "           padding:0;" +
                        "           margin:0;" +
                        "       }" +
                        "       body {" +
                        "           background-color:%1$s;" +
                        "           padding:10px;" +
                        "           font-size:14px;" +
                        "           color:%2$s;" +
                        "       }" +
                        "       a, a:visited {" +
                        "           color:%3$s;" +
                        "           text-decoration:underline;" +
                        "           -webkit-tap-highlight-color: rgba(0, 0, 0, 0);" +
                        "       }" +
                        "       a:hover, a:active {" +
                        "           color:%4$s;" +
                        "           text-decoration:underline;" +
                        "       }" +
                        "       img {" +
                        "           margin:4px 0;" +
                        "       }" +
                        "       em {" +
                        "           font-style:italic;" +
                        "       }" +
                        "       strong {" +
                        "           font-weight:bold;" +
                        "       }" +
                        "       p, ul, h1, h2 {" +
                        "           padding-top:5px;" +
                        "           padding-bottom:5px;" +
                        "       }" +
                        "       p:first-child, ul:first-child, h1:first-child, h2:first-child {" +
                        "           padding-top:0;" +
                        "       }" +
                        "       p:last-child, ul:last-child, h1:last-child, h2:last-child {" +
                        "           padding-bottom:0;" +
                        "       }" +
                        "       h1 {" +
                        "           font-size:18px;" +
                        "           font-weight:bold;" +
                        "           color:%9$s;" +
                        "       }" +
                        "       h2 {" +
                        "           font-size:16px;" +
                        "           font-weight:bold;" +
                        "           color:%10$s;" +
                        "       }" +
                        "       ul, ol {" +
                        "           margin-left:30px;" +
                        "       }" +
                        "       ul {" +
                        "           list-style-type:disc;" +
                        "       }" +
                        "       ul > li, ol > li {" +
                        "           padding-top:2px;" +
                        "       }" +
                        "       ul > li:first-child, ol > li:first-child {" +
                        "           padding-top:0;" +
                        "       }" +
                        "       div#content{" +
                        "           margin: 12px;" +
                        "           padding: 12px;" +
                        "       }" +
                        "       .android {" +
                        "       }" +
                        "       .iphone, .blackberry {" +
                        "           display:none;" +
                        "       }" +
                        "       .android-blackberry {" +
                        "       }" +
                        "       .android-iphone {" +
                        "       }" +
                        "       .blackberry-iphone {" +
                        "           display:none;" +
                        "       }" +
                        "       div#content{" +
                        "           padding:5px;" +
                        "           color:%2$s;" +
                        "       }" +
                        "       p.small {" +
                        "           font-size:12px;" +
                        "       }" +
                        "       p.extrasmall {" +
                        "           font-size:10px;" +
                        "       }" +
                        "       /* Button - General style */" +
                        "       a.button, a.button:visited {" +
                        "           border-radius: 4px;" +
                        "           " +
                        "           color:%5$s;" +
                        "           " +
                        "           background: %6$s;" +
                        "           background: -webkit-gradient(linear, left top, left bottom, from(%6$s), to(%6$s));" +
                        "           " +
                        "           padding: 10px 15px;" +
                        "           line-height:52px;" +
                        "           " +
                        "           cursor: pointer;" +
                        "           " +
                        "           text-decoration: none;" +
                        "           vertical-align: middle;" +
                        "       }" +
                        "       a.button:hover, a.button:active {" +
                        "           color:%7$s;" +
                        "           text-decoration: none;" +
                        "           background: %8$s;" +
                        "       }" +
                        "       /* Button - Default colors */" +
                        "       a.button.light, a.button.grey {" +
                        "           border-bottom: 1px solid rgba(0,0,0,.2);" +
                        "       }" +
                        "       a.button.grey, a.button.grey:visited {" +
                        "           background: #eee;" +
                        "           background: -webkit-gradient(linear, left top, left bottom, from(#eee), to(#eee));" +
                        "           color: #000;" +
                        "       }" +
                        "       .button.grey:hover, .button.grey:active {" +
                        "           background: #ccc;" +
                        "       }" +
                        "       /* Button - Specific images from font */" +
                        "       @font-face {" +
                        "           font-family: 'Pictos';" +
                        "           src: url('file:///android_asset/pictos.otf') format('opentype');" +
                        "           font-weight: normal;" +
                        "           font-style: normal;" +
                        "       }" +
                        "       a.button:before {" +
                        "           font-family: 'Pictos';" +
                        "           font-size: 24px;" +
                        "           letter-spacing: 0.3em;" +
                        "       }" +
                        "       a.button.persons:before { content: 'g'; }" +
                        "       a.button.info:before { content: 'i'; }" +
                        "       a.button.link:before { content: 'j'; }" +
                        "       a.button.hearh:before { content: 'h'; }" +
                        "       a.button.music:before { content: 'm'; }" +
                        "       a.button.bubbles:before { content: 'q'; }" +
                        "       a.button.clock:before { content: 't'; }" +
                        "       a.button.camera:before { content: 'v'; }" +
                        "       a.button.bubble:before { content: 'w'; }" +
                        "       a.button.tags:before { content: 'z'; }" +
                        "       a.button.twitter:before { content: 'B'; }" +
                        "       a.button.cloud:before { content: 'C'; }" +
                        "       a.button.web:before { content: 'G'; }" +
                        "       a.button.home:before { content: 'H'; }" +
                        "       a.button.mail:before { content: 'M'; }" +
                        "       a.button.news:before { content: 'N'; }" +
                        "       a.button.suitcase:before { content: 'O'; }" +
                        "       a.button.star:before { content: 'S'; }" +
                        "       a.button.plane:before { content: 'T'; }" +
                        "       a.button.person:before { content: 'U'; }" +
                        "       a.button.video:before { content: 'V'; }" +
                        "       a.button.wifi:before { content: \"'\"; }" +
                        "       a.button.localize:before { content: '@'; }" +
                        "       a.button.caddy:before { content: '$'; }" +
                        "       a.button.flag:before { content: '^'; }" +
                        "       a.button.sound:before { content: '>'; }" +
                        "       a.button.help:before { content: '?'; }" +
                        "       a.button.tel:before { font-family: ''; content: '\u2706'; font-size: 28px; vertical-align:middle; }" +
                        "   </style>" +
                        "</head>" +
                        "<body>" +
                        "   <div id=\"content\">" +
                        "   %11$s" +
                        "   </div>" +
                        "</body>" +
                        "</html>", htmlColor(context, colorBackground), htmlColor(context, colorText), htmlColor(context, colorLink),
                htmlColor(context, colorHighlight), htmlColor(context, colorButtonText), htmlColor(context, colorButtonBackground),
                htmlColor(context, colorButtonTextHighlight), htmlColor(context, colorButtonBackgroundHighlight),
                htmlColor(context, colorH1), htmlColor(context, colorH2), bodyContent);

        // Content carrying the marker text (text id 130007) is used as-is instead of the styled template
        if (bodyContent.contains(GOTextManager.from(context).getString(130007))) {
            // The formatted template is still built first and then replaced, and the image
            // rewriting below runs on the raw body in this case too.
            result = bodyContent;
        }

        StringBuffer imageBuffer = new StringBuffer();

        // The base folder for resources stored on the device, where each image path is looked up
        // first.
        String imagesPath = GOFileUtils.getResourcesPath(context);
        Pattern imagePattern = Pattern.compile("image://([^\"]+)");

        Matcher imageMatcher = imagePattern.matcher(result);

        // Resolve image:// references to downloaded resources, falling back to bundled assets
        while (imageMatcher.find()) {
            String imagePath = imageMatcher.group(1);
            // The group is joined onto the resources path, so a group with subfolders such as
            // icons/a.png resolves to a nested file.
            File file = new File(imagesPath + File.separator + imagePath);
            if (file.exists()) {
                imageMatcher.appendReplacement(imageBuffer, Matcher.quoteReplacement("file://" + file.getAbsolutePath()));
            }
            else {
                imageMatcher.appendReplacement(imageBuffer, Matcher.quoteReplacement("file:///android_asset/" + imagePath));
            }
        }
        // Copies the text after the last match. Without this, everything past the final image
        // reference would be lost, and with no matches at all it copies the whole page.
        imageMatcher.appendTail(imageBuffer);

        result = imageBuffer.toString();

        return result;

    }
	
	/**
	 * Turns a color id into a CSS rgba() string by taking the channels from the packed ARGB int
	 * and scaling alpha from 0–255 to 0–1. For 0x80FF0000 the result is rgba(255, 0, 0,
	 * 0.5019608), and an opaque color ends in 1.0.
	 */
	public static String htmlColor(final Context context, final String colorId) {
		final GOColorManager colorManager = GOColorManager.from(context);
		final int color = colorManager.getColor(colorId);
		
		// The static builder is shared by every call, so it is emptied first. toString returns a
		// separate String, so later calls do not change earlier results.
		colorBuilder.setLength(0);
		colorBuilder.append("rgba(");
		colorBuilder.append(Color.red(color));
		colorBuilder.append(", ");
		colorBuilder.append(Color.green(color));
		colorBuilder.append(", ");
		colorBuilder.append(Color.blue(color));
		colorBuilder.append(", ");
		// Dividing by the float 255.0f keeps the fraction, whereas integer division would give 0
		// for every alpha below 255.
		colorBuilder.append(Color.alpha(color) / 255.0f);
		colorBuilder.append(")");
		
		return colorBuilder.toString();
	}
	
	/* PRIVATE CLASSES */
	private static class PrepareWebContentTask extends AsyncTask<Void, Void, String> {
		
		/* VARIABLES */
		private boolean transparentBackground = false;
		
		/**
		 * These are held until the task finishes and are read only in prepareContent and
		 * deliverResult.
		 */
		private Context context;
		private String bodyContent;
		private OnPrepareWebContentListener listener;
		
		/* CONSTRUCTORS */
		public PrepareWebContentTask(final Context context, final String bodyContent, final OnPrepareWebContentListener listener) {
			this.context = context;
			this.bodyContent = bodyContent;
			this.listener = listener;
		}
		
		/**
		 * This is the only way to set transparentBackground, since the other constructor leaves it
		 * false.
		 */
		public PrepareWebContentTask(final Context context, final String bodyContent, final OnPrepareWebContentListener listener, final boolean transparentBackground) {
			this.context = context;
			this.bodyContent = bodyContent;
			this.listener = listener;
			this.transparentBackground = transparentBackground;
		}
		
		/* METHODS */
		@Override
		protected String doInBackground(Void... params) {
			// Runs on a worker thread, so the color and text lookups and the file checks happen
			// off the main thread.
			return prepareContent(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Called on the main thread with the value doInBackground returned. If the task is
			// cancelled, AsyncTask skips this and the listener is never called.
			deliverResult(result);
		}
		
		/* PROTECTED METHODS */
		protected String prepareContent(Void... voids) {
			// The flag chosen at construction picks the color set, and both paths end in
			// getPreparedWebContent.
			return transparentBackground ? prepareTransparentWebContent(context, bodyContent) : prepareGeneralWebContent(context, bodyContent);
		}
		
		protected void deliverResult(String content) {
			super.onPostExecute(content);
			// A null listener is allowed, in which case the page is built and discarded.
			if (listener != null) {
				listener.onWebContentPrepared(content);
			}
		}
		
	}
	
}
