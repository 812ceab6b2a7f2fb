/*
 * Converts between the text a user types and the values of typed attributes or parameters.
 * objectFromString parses a string by its type name. objectToString produces the brace-and-quote
 * text for String[] and String[][] that objectFromString parses back, and classFromType maps a
 * type name to a Class. The methods hold no shared state.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

import java.util.ArrayList;

public class MBeanBrowserUtils {
  private final static String CLASS = MBeanBrowserUtils.class.getName();

  /**
   * Only String values are converted; null is returned as null and any other object is returned
   * unchanged. type is compared against names as returned by Class.getName, both primitive and
   * wrapper, so "int" and "java.lang.Integer" both give an Integer.
   */
  public static Object objectFromString(String type, Object value) {
    Object v = null;

    if (value == null) {
      v = null;
    } else if (!(value instanceof String)) {
      v = value;
    } else if (type.equals(java.lang.String.class.getName())) {
      v = value;
    } else if (type.equals(Integer.TYPE.getName()) || type.equals(Integer.class.getName())) {
      // Malformed numbers propagate as NumberFormatException from the wrapper constructor, unlike
      // a malformed URL, which is rethrown as FAILED_TO_CONVERT.
      v = new Integer((String)value);
    } else if (type.equals(Long.TYPE.getName()) || type.equals(Long.class.getName())) {
      v = new Long((String)value);
    } else if (type.equals(Float.TYPE.getName()) || type.equals(Float.class.getName())) {
      v = new Float((String)value);
    } else if (type.equals(Double.TYPE.getName()) || type.equals(Double.class.getName())) {
      v = new Double((String)value);
    } else if (type.equals(Boolean.TYPE.getName()) || type.equals(Boolean.class.getName())) {
      // Boolean parsing never fails: only "true", in any case, gives true and every other string
      // gives false.
      v = new Boolean((String)value);
    } else if (type.equals(Character.TYPE.getName()) || type.equals(Character.class.getName())) {
      // Only the first character is kept, so "xyz" becomes 'x', and an empty string makes
      // charAt(0) throw.
      v = new Character(((String)value).charAt(0));
    } else if (type.equals(Short.TYPE.getName()) || type.equals(Short.class.getName())) {
      v = new Short((String)value);
    } else if (type.equals(Byte.TYPE.getName()) || type.equals(Byte.class.getName())) {
      v = new Byte((String)value);
    } else if (type.equals(java.net.URL.class.getName())) {
      try {
        v = new java.net.URL((String)value);
      } catch (java.net.MalformedURLException e) {
        throw new LocalizedIllegalArgumentException(CLASS, "FAILED_TO_CONVERT", java.net.URL.class.getName(), value);
      }
    } else if (type.equals(java.lang.StringBuffer.class.getName())) {
      v = new StringBuffer((String)value);
    } else if (type.equals("[Ljava.lang.String;")) {
      try {
        java.io.StreamTokenizer tokenizer = new java.io.StreamTokenizer(new java.io.StringReader((String)value));

        // After resetSyntax every character is ordinary, so only double-quoted text sets sval;
        // whitespace and unquoted characters reach the default case and are skipped.
        tokenizer.resetSyntax();
        tokenizer.eolIsSignificant(false);
        tokenizer.quoteChar('\"');
        tokenizer.ordinaryChar('{');
        tokenizer.ordinaryChar('}');
        tokenizer.ordinaryChar(',');

        int ttype = 0;
        int level = 0;
        java.util.ArrayList values = null;
        String string = null;

        while ((ttype = tokenizer.nextToken()) != java.io.StreamTokenizer.TT_EOF) {
          // A quoted string before the opening brace is rejected.
          if (tokenizer.sval != null) {
            if (values == null) {
              throw new LocalizedIllegalArgumentException(CLASS, "FAILED_TO_CONVERT", type, value);
            }

            string = tokenizer.sval;
          } else {
            switch (ttype) {
              case ',':

                break;

              case '{':

                level++;

                // A second '{' while the list is open is rejected, so nesting is not allowed for a
                // one-dimensional array.
                if (level == 1) {
                  values = new java.util.ArrayList();
                } else {
                  throw new LocalizedIllegalArgumentException(CLASS, "FAILED_TO_CONVERT", type, value);
                }

                continue;

              case '}':

                level--;

                if (level != 0) {
                  throw new LocalizedIllegalArgumentException(CLASS, "FAILED_TO_CONVERT", type, value);
                }

                break;

              default:

                continue;
            }

            if (values != null) {
              values.add(string);
            }
          }
        }


        // Text with no braces at all leaves v null, so null is returned.
        if (values != null) {
          v =  new String[values.size()];

          for (int i = 0; i < values.size(); i++) {
            ((String[])v)[i] = (String)values.get(i);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        throw new LocalizedIllegalArgumentException(CLASS, "FAILED_TO_CONVERT", type, value);
      }
    } else if (type.equals("[[Ljava.lang.String;")) {
      try {
        java.io.StreamTokenizer tokenizer = new java.io.StreamTokenizer(new java.io.StringReader((String)value));

        tokenizer.resetSyntax();
        tokenizer.eolIsSignificant(false);
        tokenizer.quoteChar('\"');
        tokenizer.ordinaryChar('{');
        tokenizer.ordinaryChar('}');
        tokenizer.ordinaryChar(',');

        int ttype = 0;
        int level = 0;
        int max = 0;
        java.util.ArrayList rows = null;
        java.util.ArrayList row = null;
        java.util.ArrayList currentRow = null;
        String string = null;

        while ((ttype = tokenizer.nextToken()) != java.io.StreamTokenizer.TT_EOF) {
          if (tokenizer.sval != null) {
            if (currentRow == null) {
              throw new LocalizedIllegalArgumentException(CLASS, "FAILED_TO_CONVERT", type, value);
            }

            string = tokenizer.sval;
          } else {
            switch (ttype) {
              case ',':

                break;

              case '{':

                level++;

                if (level == 1) {
                  rows = new java.util.ArrayList();
                } else if (level == 2) {
                  currentRow = new java.util.ArrayList();

                  rows.add(currentRow);
                } else {
                  throw new LocalizedIllegalArgumentException(CLASS, "FAILED_TO_CONVERT", type, value);
                }

                continue;

              case '}':

                level--;

                if (level < 0) {
                  throw new LocalizedIllegalArgumentException(CLASS, "FAILED_TO_CONVERT", type, value);
                }

                break;

              default:

                continue;
            }

            if (currentRow != null) {
              currentRow.add(string);

              if (currentRow.size() > max) {
                max  = currentRow.size();
              }

              // Closing a row clears currentRow, so the comma between rows and the outer closing
              // brace add nothing.
              if (ttype == '}') {
                currentRow = null;
              }
            }
          }
        }

        if (rows != null) {
          // Rows shorter than max are padded with null, so the example above gives
          // [["a","b"],["c",null]].
          v = new String[rows.size()][max];

          for (int i = 0; i < rows.size(); i++) {
            row = (ArrayList)rows.get(i);

            for (int j = 0; j < row.size(); j++) {
              ((String[][])v)[i][j] = (String)row.get(j);
            }
          }
        }
      } catch (Exception e) {
        // Any failure in parsing, including the rejections above, reaches the caller as
        // FAILED_TO_CONVERT for the matrix type.
        throw new LocalizedIllegalArgumentException(CLASS, "FAILED_TO_CONVERT", type, value);
      }
    } else {
      v = value; // unknown type: returned unchanged
    }

    return v;
  }

  /**
   * Each non-null element is quoted and separated by commas, and null elements are omitted, so
   * {"a","b"} comes out as {"a","b"}. Quotes inside an element are not escaped.
   */
  public static String stringArrayToString(String[] v) {
    StringBuffer buffer = new StringBuffer();

    buffer.append("{");

    for (int i = 0; i < v.length; i++) {
      String s = v[i];

      if (s != null) {
        buffer.append("\"");
        buffer.append(s);
        buffer.append("\"");

        if (i < v.length - 1) {
          buffer.append(",");
        }
      }
    }

    buffer.append("}");

    return buffer.toString();
  }

  /**
   * A null row writes nothing between its commas, so {null,{"a"}} comes out as {,{"a"}}.
   */
  public static String stringMatrixToString(String[][] v) {
    StringBuffer buffer = new StringBuffer();

    buffer.append("{");

    for (int i = 0; i < v.length; i++) {
      String[] s = v[i];

      if (s != null) {
        buffer.append(stringArrayToString(s));
      }

      if (i < v.length - 1) {
        buffer.append(",");
      }
    }

    buffer.append("}");

    return buffer.toString();
  }

  /**
   * Only String[] and String[][] get the brace format; other arrays fall through to
   * Object.toString, and null yields null.
   */
  public static String objectToString(Object object) {
    return
      object == null
        ? null
        : object.getClass().isArray()
          ? object.getClass().getComponentType() == String.class
            ? stringArrayToString((String[])object)
            : object.getClass().getComponentType().isArray() && object.getClass().getComponentType().getComponentType() == String.class
              ? stringMatrixToString((String[][])object)
              : object.toString()
          : object.toString();
  }

  /**
   * Short names are matched first: "String" and the primitive keywords, including void. Anything
   * else must be a fully qualified name for Class.forName, so "Integer" throws
   * ClassNotFoundException.
   */
  public static Class classFromType(String type) throws ClassNotFoundException {
    if (type.equals("String")) {
      return String.class;
    } else if (type.equals("int")) {
      return Integer.TYPE;
    } else if (type.equals("long")) {
      return Long.TYPE;
    } else if (type.equals("float")) {
      return Float.TYPE;
    } else if (type.equals("double")) {
      return Double.TYPE;
    } else if (type.equals("boolean")) {
      return Boolean.TYPE;
    } else if (type.equals("short")) {
      return Short.TYPE;
    } else if (type.equals("char")) {
      return Character.TYPE;
    } else if (type.equals("byte")) {
      return Byte.TYPE;
    } else if (type.equals("void")) {
      return Void.TYPE;
    } else {
      return Class.forName(type);
    }
  }
}
