/*
 * Main-thread helpers chosen by key. One sends a string result back to the page's KTB.reply for a
 * request id. The other runs a regex search from a start index.
 */
package app.audio;

import kotlin.text.Regex;
import android.webkit.WebView;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;


// Key 0 sends a reply to the web page; any other key finds the next regex match in the input.
public final class WebReplyTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   public final int key;
   public final Object input;
   public final Object host;
   public final int requestId;

   public WebReplyTask(int requestId, int key, Object input, Object host) {
      super(0);
      this.key = key;
      this.input = input;
      this.host = host;
      this.requestId = requestId;
   }

   @Override
   public final Object invoke() {
      switch(this.key) {
      case 0: {
         Object value = this.input;
         // Non-string input is turned into text with toString, so the input must not be null.
         String text = value instanceof String ? (String)value : value.toString();
         WebView web = ((MainActivity)this.host).webView;
         // JSONObject.quote escapes the text into a quoted string literal that is also valid
         // JavaScript, so quotes and newlines cannot break the script. For example, He said "hi"
         // becomes "He said \"hi\"".
         web.evaluateJavascript("KTB.reply(" + this.requestId + ", " + JSONObject.quote(text) + ")", null);
         return kotlin.Unit.INSTANCE;
      }
      default: {
         kotlin.text.Regex regex = (kotlin.text.Regex)this.input;
         CharSequence text = (CharSequence)this.host;
         Matcher matcher = ((Pattern)regex.toPattern()).matcher(text);
         // Here requestId is the start index. Regex.find returns the first match at or after that
         // index, or null when there is none. The matcher is built only to get its pattern.
         return new Regex(matcher.pattern()).find(text, this.requestId);
      }
      }
   }
}
