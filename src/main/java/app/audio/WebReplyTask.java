package app.audio;

import android.webkit.WebView;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.core.RegexUtil;

// Key 0 sends a reply to the web page; any other key finds the next regex match in the input.
public final class WebReplyTask extends j1.g_2 implements i1.a_2 {
   public final int $key;
   public final Object $input;
   public final Object $host;
   public final int $requestId;

   public WebReplyTask(int requestId, int key, Object input, Object host) {
      super(0);
      this.$key = key;
      this.$input = input;
      this.$host = host;
      this.$requestId = requestId;
   }

   @Override
   public final Object a() {
      switch(this.$key) {
      case 0: {
         Object value = this.$input;
         // A null input throws here; any input that is not a String is sent as its toString()
         // text.
         String text = value instanceof String ? (String)value : value.toString();
         WebView web = ((MainActivity)this.$host).web;
         // JSONObject.quote turns the text into a quoted, escaped literal, so quotes or line
         // breaks in it cannot break the script.
         web.evaluateJavascript("KTB.reply(" + this.$requestId + ", " + JSONObject.quote(text) + ")", null);
         return Z0.e.c;
      }
      default: {
         j1.l_2 regex = (j1.l_2)this.$input;
         CharSequence text = (CharSequence)this.$host;
         Matcher matcher = ((Pattern)regex.f).matcher(text);
         return RegexUtil.findNext(matcher, this.$requestId, text);
      }
      }
   }
}
