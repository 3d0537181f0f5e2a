/*
 * Turns emoji codes written as [/name] into image spans loaded from app assets. readEmojiLines
 * reads the asset emoji.txt and also stores the AssetManager that both span builders use, so
 * initEmojis, or replaceEmojiCodes, which calls it while the list is empty, must run before
 * buildEmojiSpan. loadEmojis fills the shared name list and a name-to-path map. replaceEmojis then
 * replaces one code per recursive call.
 */
package com.sohu.cyan.android.sdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import com.sohu.cyan.android.sdk.entity.ChatEmoji;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtils {

	public static List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();
	/**
	 * Maps emoji name to asset path; later lines with the same name overwrite earlier ones.
	 */
	private static HashMap<String, String> emojiPaths = new HashMap<String, String>();
	private static AssetManager assets;

	public static SpannableString buildEmojiSpan(Context context, String imgPath, String text) {
		SpannableString spannableString = null;
		// create bitmap
		if (StringUtils.isBlank(text)) {
			// Null or empty text yields null rather than an empty span.
			return spannableString;
		}
		InputStream is = null;
		ImageSpan imageSpan = null;

		try {
			is = assets.open(imgPath);
		} catch (IOException e) {
			throw EmojiUtils.<RuntimeException>rethrow(e);
		}

		Bitmap source;
		try {
			source = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		// The decoded image is scaled to a 30dp square and covers the whole text.
		Bitmap mutable = Bitmap.createScaledBitmap(source, DensityUtils.dpToPx(context, 30), DensityUtils.dpToPx(context, 30), true);

		imageSpan = new ImageSpan(context, mutable);
		spannableString = new SpannableString(text);
		spannableString.setSpan(imageSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return spannableString;

	}

	/**
	 * replace [expressionCode] with expressionImg
	 * 
	 */
	public static SpannableString replaceEmojiCodes(String text, Context context) {
		// Loading happens lazily; if emoji.txt yields no lines, the list stays empty and the load
		// is retried on the next call.
		if (CollectionUtils.isEmpty(emojis)) {
			initEmojis(context);
		}
		SpannableString spannableString = new SpannableString(text);
		Pattern pattern = Pattern.compile("\\[/([^\\]]+)\\]");

		try {
			// A failure stops further replacement, but spans set before it remain in the string.
			replaceEmojis(context, spannableString, pattern, 0);
		} catch (Exception e) {
			Log.e("dealExpression", e.getMessage());
		}

		return spannableString;
	}

	public static void initEmojis(Context context) {
		// Appends to the shared list on every call, so repeated calls repeat its entries.
		loadEmojis(readEmojiLines(context));
	}

	/**
	 * replace [expressionCode] with expressionImg
	 * 
	 */
	private static void replaceEmojis(Context context, SpannableString spannableString, Pattern pattern, int start) throws IOException {

		// Each call rescans from the beginning and takes only the first known code at or after
		// start.
		Matcher matcher = pattern.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group(1);
			// skip matches before the start position
			if (matcher.start() < start) {
				continue;
			}
			String imgPath = emojiPaths.get(key);
			// Codes with no mapped path are left as plain text and the scan moves on.
			if (StringUtils.isBlank(imgPath) || imgPath == null) {
				continue;
			}
			// create bitmap
			InputStream is = null;
			ImageSpan imageSpan = null;

			is = assets.open(imgPath);

			Bitmap source;
			try {
				source = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
			Bitmap mutable = Bitmap.createScaledBitmap(source, DensityUtils.dpToPx(context, 50),
					DensityUtils.dpToPx(context, 50), true);

			imageSpan = new ImageSpan(mutable);
			// "[/" and "]" add 3 characters to the key
			int end = matcher.start() + key.length() + 3;
			// For "[/smile]" at index 0, end is 0 + 5 + 3 = 8, the index just past the closing
			// bracket.
			spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			if (end < spannableString.length()) {
				// recursive to replace another one
				replaceEmojis(context, spannableString, pattern, end);
			}
			// The recursive call handles everything after end, so this loop stops after one
			// replacement.
			break;
		}

	}

	private static void loadEmojis(List<String> lines) {
		if (lines != null) {
			for (String line : lines) {
				ChatEmoji emoji = new ChatEmoji();
				// Each line is path,name; a line without a comma throws
				// ArrayIndexOutOfBoundsException.
				String[] tokens = line.split(",");
				emojiPaths.put(tokens[1], tokens[0]);

				emoji.setName(tokens[1]);
				emoji.setPath(tokens[0]);
				emojis.add(emoji);
			}
		}
	}

	public static List<String> readEmojiLines(Context context) {
		try {
			List<String> emoji = new ArrayList<String>();
			assets = context.getResources().getAssets();
			InputStream is = assets.open("emoji.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			try {
				String line = "";
				while ((line = br.readLine()) != null) {
					emoji.add(line);
				}
			} finally {
				br.close();
			}
			return emoji;

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Returns null when the asset can't be read; loadEmojis then adds nothing.
		return null;
	}

	// rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
