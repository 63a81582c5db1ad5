package jsbridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "result" string of an Alipay auth answer ("success=true&result_code=200&auth_code=..&
 * target_id=.."; values may come in double quotes) into a JSONObject, one key a pair.
 */
final class AuthResultParser {
  private AuthResultParser() {
  }

  static JSONObject parse(String result) throws JSONException {
    JSONObject json = new JSONObject();
    if (result == null) {
      return json;
    }
    for (String pair : result.split("&")) {
      int eq = pair.indexOf('=');
      if (eq <= 0) {
        continue;
      }
      String value = pair.substring(eq + 1);
      if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1);
      }
      json.put(pair.substring(0, eq), value);
    }
    return json;
  }
}
