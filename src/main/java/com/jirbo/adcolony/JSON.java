/*
 * Parses JSON text into a tree of node classes, writes the tree back out as text, and stores trees
 * in private files under a byte-chained XOR encoding. Parsing starts in JSON.parse, which picks a
 * node class from the next character and calls that class's ParseReader constructor. Those
 * constructors call parse again for nested values, and every call shares one reader whose position
 * only moves forward. JSObject keeps named members in a HashMap, JSArray adds an ordered element
 * list, and strings and numbers keep their text in a value field. Writing goes back through the
 * toJSON(StringBuilder) overrides, and true, false and null are shared instances compared by
 * identity.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class JSON
   {

   /**
    * Wraps the string in a reader and parses one value. Any RuntimeException from the parser is
    * logged with the full text and becomes a null result, so callers must check for null. Text
    * after the first complete value is never examined.
    */
   public static JSObject parse(String st)
      {
      JSObject object = null;
      try { object = parse(new ParseReader(st)); }
      catch (RuntimeException e) { AdColony.logError("Malformed JSON:" + st); }
      return object;
      }

   /**
    * Reads the whole stream into memory first, then parses it. Unlike the String overload, parse
    * errors reach the caller as RuntimeException instead of becoming null.
    */
   public static JSObject parse(InputStream in) throws IOException
      {
      return parse(new ParseReader(in));
      }

   /**
    * Dispatches on the first significant character. '{', '[', '"', a digit or '-' go to the
    * matching constructor, which reads that character again itself. The words true, false, null,
    * Infinity and NaN are matched here, and anything else throws, including end of input, where
    * peek gives '\0'.
    */
   public static JSObject parse(ParseReader reader)
      {
      JSObject object = null;

      while (reader.consume(' ') || reader.consume('\n')) ;

      switch (reader.peek())
         {
         case '{': object = new JSObject(reader); break;
         case '[': object = new JSArray(reader);  break;

         case '"': object = new JSString(reader); break;

         // A leading '-' also comes here, so "-Infinity" is handled inside the JSNumber reader
         // rather than by the 'I' case.
         case '-':
         case '0':
         case '1':
         case '2':
         case '3':
         case '4':
         case '5':
         case '6':
         case '7':
         case '8':
         case '9': object = new JSNumber(reader); break;

         // The shared singletons are returned, so these results can be compared with ==, which
         // isNull relies on.
         case 't':
            reader.must_consume("true");
            object = JSTrue;
            break;
         case 'f':
            reader.must_consume("false");
            object = JSFalse;
            break;
         case 'n':
            reader.must_consume("null");
            object = JSNull;
            break;
         // Bare Infinity and NaN are accepted and stored as double-flagged text.
         // Double.parseDouble understands both spellings, so the conversions give the matching
         // special double.
         case 'I':
            reader.must_consume("Infinity");
            object = new JSNumber("Infinity", true);
            break;
         case 'N':
            reader.must_consume("NaN");
            object = new JSNumber("NaN", true);
            break;

         default: throw new RuntimeException("Unrecognized JSON notation: (char) " + (int)reader.peek());
         }

      return object;
      }


   /**
    * Reads the file named filename plus ".x" fully into memory and passes the bytes to
    * load(byte[]) for decoding and parsing.
    */
   public static JSObject load(String filename) throws IOException
      {
      FileInputStream infile = AdColony.openPrivateInputFile(filename + ".x");
      // available() only sets the starting capacity. The loop below reads until read returns -1,
      // so the whole file is taken either way.
      ByteArrayOutputStream builder = new ByteArrayOutputStream(infile.available());

      int count = infile.read(buffer, 0, 1024);
      while (count >= 0)
         {
         builder.write(buffer, 0, count);
         count = infile.read(buffer, 0, 1024);
         }

      byte[] data = builder.toByteArray();
      infile.close();

      return load(data);
      }

   /**
    * Undoes the chained XOR written by JSObject.save. Each stored byte is XORed with the
    * previously decoded byte, starting from the seed 197, and each decoded byte becomes one char
    * in the range 0 to 255 before the text is parsed.
    */
   public static JSObject load(byte[] data) throws IOException
      {
      int i,ch,x = 197;
      StringBuilder builder = new StringBuilder(data.length);

      for (i = 0; i < data.length; i++)
         {
         ch = data[i];
         // x must end up holding the decoded value, because save chains on the plain byte rather
         // than the stored one.
         ch ^= x;
         x = ch;
         // Masking keeps only the low eight bits. Without it, a decoded value sign-extended from a
         // negative byte, such as -23, would append char 65513 instead of 233.
         builder.append((char)(ch & 255));
         }

      return parse(builder.toString());
      }

   /**
    * Read chunk shared by every call to load(String); each call writes into this same array.
    */
   static byte[] buffer = new byte[1024];


   static boolean is_digit(char ch)
      {
      return ch >= '0' && ch <= '9';
      }

   /**
    * Returns 0 instead of throwing when the text is not a number. Double.parseDouble also accepts
    * forms such as "Infinity", "NaN" and "1.5e3".
    */
   static double parseDouble(String st)
      {
      double result = 0;
      try { result = Double.parseDouble(st); }
      catch (NumberFormatException e) {}
      return result;
      }

   static long parseLong(String st)
      {
      long result = 0;
      try { result = Long.parseLong(st); }
      catch (NumberFormatException e) {}
      return result;
      }

   /**
    * Gives 0 on malformed text, and also on integer text outside int range, since Integer.parseInt
    * rejects it.
    */
   static int parseInt(String st)
      {
      int result = 0;
      try { result = Integer.parseInt(st); }
      catch (NumberFormatException e) {}
      return result;
      }

   /**
    * Builds exactly digits lowercase hex characters from the low bits of n, recursing on n >>> 4
    * so the most significant digit comes first. digits must be at least 1 for the recursion to
    * stop, and bits above the requested width are dropped. Example: n = 0x1F with digits = 4 gives
    * 'f', then 1, 0 and 0 from the recursive calls, producing "001f".
    */
   static String toHexString(int n, int digits)
      {
      int d = n & 15;
      String s = d < 10 ? ("" + d) : ("" + (char)(d - 10 + 'a'));
      if (digits == 1)
         return s;
      return toHexString(n >>> 4, digits - 1) + s;
      }


   /**
    * Reads characters from a String, or from a whole InputStream taken as text. peek() gives '\0'
    * at the end; read() and a failed must_consume throw RuntimeException.
    */
   public static class ParseReader
      {
      /**
       * The entire input text; all parsing reads from this string.
       */
      String data;
      /**
       * Index of the next unread char. It starts at 0 and only increases, through read and through
       * consume calls that succeed.
       */
      int position;

      ParseReader(String st)
         {
         data = st;
         }

      /**
       * Drains the stream to its end but does not close it; closing is left to the caller.
       */
      ParseReader(InputStream in) throws IOException
         {
         ByteArrayOutputStream builder = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         int count = in.read(chunk, 0, 1024);
         while (count >= 0)
            {
            builder.write(chunk, 0, count);
            count = in.read(chunk, 0, 1024);
            }
         // ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
         data = builder.toString();
         }

      char peek()
         {
         return position < data.length() ? data.charAt(position) : '\0';
         }

      char read()
         {
         if (position >= data.length())
            throw new RuntimeException("Unexpected end of JSON text.");
         return data.charAt(position++);
         }

      /**
       * Advances only on a match, so a failed consume leaves position unchanged and callers can
       * try other characters, as parse does with ' ' and then '\n'.
       */
      boolean consume(char ch)
         {
         if (position >= data.length() || data.charAt(position) != ch)
            return false;
         ++position;
         return true;
         }

      /**
       * startsWith with an offset returns false when st would run past the end, so no bounds check
       * is needed here.
       */
      boolean consume(String st)
         {
         if (!data.startsWith(st, position))
            return false;
         position += st.length();
         return true;
         }

      void must_consume(char ch)
         {
         if (!consume(ch))
            throw new RuntimeException("'" + ch + "' expected.");
         }

      void must_consume(String st)
         {
         if (!consume(st))
            throw new RuntimeException("\"" + st + "\" expected.");
         }

      /**
       * Skips the four JSON whitespace characters and stops at the first other char or at the end.
       */
      void consume_ws()
         {
         while (consume(' ') || consume('\t') || consume('\r') || consume('\n')) ;
         }
      }

   //
   // JSObject
   // ---------------------------------------------------

   public static class JSObject implements Iterable<JSObject>
      {
      /**
       * Serializes this tree through save(OutputStream), encodes the bytes in place, and writes
       * them to the private file filename plus ".x", the same name load(String) reads.
       */
      public void save(String filename) throws IOException
         {
         // Save an encoded string representation of this tree

         ByteArrayOutputStream writer = new ByteArrayOutputStream();
         save(writer);
         byte[] bytes = writer.toByteArray();

         // XOR data, chained with the previous plain byte
         int i,ch,x = 197;
         for (i = 0; i < bytes.length; i++)
            {
            ch = bytes[i];
            bytes[i] = (byte) (ch ^ x);
            // Taking x from the unencoded ch is what lets load recover the data. Plain bytes p0
            // and p1 are stored as p0^197 and p1^p0; once load has decoded p0, XORing the second
            // stored byte with it gives p1.
            x = ch;
            }

         FileOutputStream outfile = AdColony.openPrivateOutputFile(filename + ".x");
         outfile.write(bytes);
         outfile.close();
         }

      /**
       * println adds a line separator after the JSON text, and PrintStream turns chars into bytes
       * with the default charset. The stream is flushed but not closed.
       */
      public void save(OutputStream out) throws IOException
         {
         PrintStream writer = new PrintStream(out);
         writer.println(toJSON());
         writer.flush();
         }


      // iteration

      public Iterator<JSObject> iterator()
         {
         // Walks property values in HashMap order, which is unspecified and can differ from
         // insertion or file order. JSArray overrides this to walk its elements instead.
         return properties.values().iterator();
         }

      public Iterable<String> keys()
         {
         // Returns the map's live key set, so removing a key through it also removes that property
         // from this object.
         return properties.keySet();
         }


      // quick test for null

      public boolean isNull()
         {
         // Works because the parser and set(..., null) both store the one shared JSNull instance.
         return this == JSNull;
         }


      // properties

      int count()
         {
         return properties.size();
         }

      /**
       * set replaces Java null with JSNull, so a key that holds JSON null still counts as present;
       * only an absent key gives false.
       */
      boolean contains(String key)
         {
         return properties.get(key) != null;
         }

      /**
       * Depth-first search for key: this node's own map first, then each child in map order,
       * returning the first hit. Leaf nodes have empty maps and end a branch with null. Example:
       * in {"a":{"id":1},"id":2} the top-level 2 wins, while {"a":{"id":1}} returns the inner 1.
       */
      JSObject find(String key)
         {
         JSObject result = properties.get(key);
         if (result == null)
            {
            for (JSObject p : properties.values())
               {
               if (p == null) continue;
               result = p.find(key);
               if (result != null) return result;
               }
            return null;
            }
         else return result;
         }

      /**
       * Returns Java null, not JSNull, for an absent key. JSArray overrides this to fall back to
       * element indexes.
       */
      JSObject get(String property_name)
         {
         return properties.get(property_name);
         }

      void remove(String property_name)
         {
         if (contains(property_name))
            properties.remove(property_name);
         }

      void set(String property_name, JSObject new_value)
         {
         // Storing JSNull instead of Java null keeps every stored value non-null, which contains
         // and toJSON depend on; toJSON calls a method on each value.
         properties.put(property_name, new_value == null ? JSNull : new_value);
         }

      void set(String property_name, String new_value)
         {
         set(property_name, new JSString(new_value));
         }

      /**
       * The double overload marks the number as a double, so an integral value such as 3.0 is
       * written back as "3.0", while the long overload writes "3".
       */
      void set(String property_name, double new_value)
         {
         set(property_name, new JSNumber(new_value));
         }

      void set(String property_name, long new_value)
         {
         set(property_name, new JSNumber(new_value));
         }

      void set(String property_name, boolean new_value)
         {
         if (new_value)
            set(property_name, JSTrue);
         else
            set(property_name, JSFalse);
         }


      // array

      JSObject get(int index)
         {
         // On a plain object, array-style access reads the decimal key, so get(2) reads property
         // "2". JSArray overrides this to index its element list.
         return get("" + index);
         }

      void set(int index, JSObject value)
         {
         set("" + index, value);
         }

      void set(int index, String value)
       { set(index, new JSString(value)); }

      void set(int index, double value)
       { set(index, new JSNumber(value)); }

      void set(int index, long value)
       { set(index, new JSNumber(value)); }

      void set(int index, boolean value)
       {
       if (value)
          set(index, JSTrue);
       else
          set(index, JSFalse);
       }


      // named property

      String getString(String key)
         {
         // The key must exist: get returns Java null for an absent key, so this throws
         // NullPointerException, while the two-argument forms below check contains first. A
         // JSString yields its raw value; other nodes yield their JSON text, for example "null"
         // for JSNull.
         return get(key).toString();
         }

      double getDouble(String key)
         {
         return get(key).toDouble();
         }

      long getLong(String key)
         {
         return get(key).toLong();
         }

      int getInt(String key)
         {
         return get(key).toInt();
         }

      boolean getBoolean(String key)
         {
         return get(key).toBoolean();
         }

      /**
       * A key holding JSON null is still present, so the default is not used and JSNull's
       * conversion applies instead: getInt gives 0 and getBoolean gives false.
       */
      String getString(String key, String default_value)
         {
         return !contains(key) ? default_value : getString(key);
         }

      double getDouble(String key, double default_value)
         {
         return !contains(key) ? default_value : getDouble(key);
         }

      long getLong(String key, long default_value)
         {
         return !contains(key) ? default_value : getLong(key);
         }

      int getInt(String key, int default_value)
         {
         return !contains(key) ? default_value : getInt(key);
         }

      boolean getBoolean(String key, boolean default_value)
         {
         return !contains(key) ? default_value : getBoolean(key);
         }


      // add

      JSArray add(JSObject value)
         {
         // Plain objects reject add. Only JSArray overrides these methods, and it returns itself
         // so calls can be chained.
         throw new RuntimeException("JSObject::add() - not an array.");
         }

      JSArray add(String value)
         {
         throw new RuntimeException("JSObject::add() - not an array.");
         }

      JSArray add(double value)
         {
         throw new RuntimeException("JSObject::add() - not an array.");
         }

      JSArray add(boolean value)
         {
         throw new RuntimeException("JSObject::add() - not an array.");
         }


      // conversion to primitives

      double toDouble()
         {
         // Converts through the node's text. A JSString "2.5" gives 2.5, while objects, arrays,
         // true, false and null produce text that does not parse, so they give 0.
         return parseDouble(toString());
         }

      long toLong()
         {
         return parseLong(toString());
         }

      int toInt()
         {
         // Narrowing keeps the low 32 bits of the long, so values outside int range wrap around
         // rather than clamp.
         return (int)toLong();
         }

      boolean toBoolean()
         {
         // Any object or array counts as true, even when empty. Strings, numbers and the three
         // literal types override this.
         return true;
         }

      /**
       * Here toString and toJSON give the same text. JSString overrides toString to return its raw
       * value without quotes, which getString and the number conversions rely on.
       */
      public String toString()
         {
         StringBuilder buffer = new StringBuilder();
         toJSON(buffer);
         return buffer.toString();
         }

      String toJSON()
         {
         StringBuilder buffer = new StringBuilder();
         toJSON(buffer);
         return buffer.toString();
         }

      void toJSON(StringBuilder buffer)
         {
         boolean first;

      // Object
         buffer.append('{');
         first = true;
         // Keys are written in HashMap iteration order, so the output order need not match the
         // input order.
         for (String key : properties.keySet())
            {
            if (first) first = false;
            else buffer.append(',');
            // Keys are escaped as string values are.
            new JSString(key).toJSON(buffer);
            buffer.append(':');
            properties.get(key).toJSON(buffer);
            }
         buffer.append('}');
         }

      /**
       * Named members of this node. JSArray also keeps its non-numeric and negative keys here.
       */
      HashMap<String, JSObject> properties = new HashMap<String, JSObject>();

      JSObject()
         {
         }

      /**
       * Accepts standard JSON objects plus unquoted identifier-like keys, for example {name: 1,
       * _x2: "a"}. Pairs are stored through set, so a repeated key keeps its last value and a null
       * value is stored as JSNull.
       */
      JSObject(ParseReader reader)
         {
         String property_name;

         // Leading whitespace is skipped here because JSObject(String) reaches this constructor
         // directly, without going through parse.
         reader.consume_ws();
         reader.must_consume('{');

      // empty object special case
         reader.consume_ws();
         if (reader.consume('}')) return;

      // read key: value pairs for each property
         boolean first = true;
         // The first pair needs no comma; each later pair is read only after a ',' is consumed.
         // When no comma follows, the loop ends and a closing '}' is required. A trailing comma,
         // as in {"a":1,}, makes the key reader meet '}' and throw.
         while (first || (!first && reader.consume(',')))
            {
            first = false;

         // read property name (can be string or identifier)

            reader.consume_ws();

            if (reader.peek() == '\"')
               {
               JSString string_key = new JSString(reader);
               property_name = string_key.value;
               }
            else
               {
               // An unquoted key must start with a letter or underscore and continue with letters,
               // digits or underscores. Reading stops at the first other char, and after
               // whitespace that char must be ':'.
               char ch;
               StringBuilder buffer = new StringBuilder();
               ch = reader.read();
               if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == '_')
                  buffer.append(ch);
               else
                  throw new RuntimeException("Letter or underscore expected.");

               ch = reader.peek();
               while ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_')
                  {
                  buffer.append(reader.read());
                  ch = reader.peek();
                  }
               property_name = buffer.toString();
               }

            reader.consume_ws();
            reader.must_consume(':');
            reader.consume_ws();

            // Nested values recurse through parse, which moves the same reader past the whole
            // value.
            JSObject value = parse(reader);
            set(property_name, value);

            reader.consume_ws();
            }

         reader.must_consume('}');
         }

      JSObject(String json_string)
         {
         this(new ParseReader(json_string));
         }
      }

   /**
    * String node holding decoded text in value. toString returns that text raw, while toJSON
    * writes it quoted and escaped.
    */
   static class JSString extends JSObject
      {
      JSString(String value)
         {
         this.value = value;
         }

      /**
       * Reads a double-quoted string and decodes backslash escapes. If the closing quote is
       * missing, read throws at the end of input.
       */
      JSString(ParseReader reader)
         {
         char ch;

         StringBuilder buffer = new StringBuilder();
         reader.consume_ws();
         reader.must_consume('\"');

         while (!reader.consume('\"'))
            {
            ch = reader.read();
            if (ch == '\\')
               {
               ch = reader.read();
               switch (ch)
                  {
                  case 'b': buffer.append('\b'); break;
                  case 'f': buffer.append('\f'); break;
                  case 'n': buffer.append('\n'); break;
                  case 'r': buffer.append('\r'); break;
                  case 't': buffer.append('\t'); break;
                  case 'u':
                     {
                     // four hex digits
                     ch = (char)((((
                              Character.digit(reader.read(), 16)
                            << 4) + Character.digit(reader.read(), 16)
                            << 4) + Character.digit(reader.read(), 16)
                            << 4) + Character.digit(reader.read(), 16));
                     buffer.append(ch);
                     } break;

                  // An escaped quote, slash or backslash stands for itself.
                  case '\"':
                  case '/':
                  case '\\':
                     buffer.append(ch);
                     break;
                  }
               }
            else buffer.append(ch);
            }

         value = buffer.toString();
         }

      public String toString()
         {
         return value;
         }

      /**
       * Empty text, "0" and "false" are false; any other text, including "no" or " 0", is true.
       */
      boolean toBoolean()
         {
         return value.length() != 0 && !value.equals("0") && !value.equals("false");
         }

      void toJSON(StringBuilder buffer)
         {
         char ch;

         buffer.append('\"');
         int len = value.length();
         for (int i = 0; i < len; i++)
               {
               ch = value.charAt(i);

               switch (ch)
                  {
                  case '\"':     buffer.append("\\\""); break;
                  case '\\':     buffer.append("\\\\"); break;
                  case '/':      buffer.append("\\/");  break;
                  case '\b':     buffer.append("\\b");  break;
                  case '\r':     buffer.append("\\r");  break;
                  case '\n':     buffer.append("\\n");  break;
                  case '\t':     buffer.append("\\t");  break;
                  case '\f':     buffer.append("\\f");  break;
                  default:
                     if (ch >= 32 && ch <= 126)
                        buffer.append(ch);
                     else
                        buffer.append("\\u" + toHexString(ch, 4));
                  }
               }
         buffer.append('\"');
         }

      String value;
      }

   /**
    * Number node that keeps the number as text, so parsed values are written back exactly as they
    * were read. is_double records whether that text has a fraction, an exponent or a special
    * value.
    */
   public static class JSNumber extends JSObject
      {
      String value;


      /**
       * Uses Double.toString formatting, so 0.5 becomes "0.5" and 1e20 becomes "1.0E20".
       */
      JSNumber(double value)
         {
         this.value = "" + value;
         is_double = true;
         }

      JSNumber(long value)
         {
         this.value = "" + value;
         }

      /**
       * Used for the special words, for example ("NaN", true); the text is stored without any
       * check.
       */
      JSNumber(String value, boolean is_double)
         {
         this.value = value;
         this.is_double = is_double;
         }


      /**
       * Reads an optional '-', integer digits, an optional fraction and an optional exponent,
       * copying them into value, with 'E' stored as 'e'. Example: -1.5E+3 gives value "-1.5e+3"
       * with is_double true, while 42 gives "42" with is_double false.
       */
      JSNumber(ParseReader reader)
         {
         char ch;

         StringBuilder buffer = new StringBuilder();
         reader.consume_ws();

      // prefix
         if (reader.consume('-'))
            {
            // -Infinity is matched as a whole here because parse sends every leading '-' to this
            // constructor.
            if (reader.consume("Infinity"))
               {
               value = "-Infinity";
               is_double = true;
               return;
               }
            else
               {
               buffer.append('-');
               }
            }

      // digits before '.'
         while (is_digit(reader.peek()))
            {
            ch = reader.read();
            buffer.append(ch);
            }

      // digits after '.'
         if (reader.consume('.'))
            {
            is_double = true;
            buffer.append('.');
            while (is_digit(reader.peek()))
               {
               ch = reader.read();
               buffer.append(ch);
               }
            }

      // exponent
         if (reader.consume('e') || reader.consume('E'))
            {
            is_double = true;
            buffer.append('e');

            if (reader.consume('-'))
               buffer.append('-');
            else if (reader.consume('+'))
               buffer.append('+');

            while (is_digit(reader.peek()))
               {
               ch = reader.read();
               buffer.append(ch);
               }
            }

         value = buffer.toString();
         }


      /**
       * Stays false unless a constructor sets it, and it decides how toLong converts the text.
       */
      boolean is_double;

      long toLong()
         {
         return is_double ? (long)toDouble() : super.toLong();
         }

      boolean toBoolean()
         {
         // NaN is not equal to 0, so a NaN number counts as true.
         return toDouble() != 0;
         }

      void toJSON(StringBuilder buffer)
         {
         // The stored text is written unchanged, so NaN and Infinity come out as bare words.
         buffer.append(value);
         }
      }

   static class JSNullType extends JSObject
      {
      void toJSON(StringBuilder buffer)
         {
         buffer.append("null");
         }

      boolean toBoolean()
         {
         return false;
         }
      }

   static class JSFalseType extends JSObject
      {
      void toJSON(StringBuilder buffer)
         {
         buffer.append("false");
         }

      boolean toBoolean()
         {
         return false;
         }
      }

   static class JSTrueType extends JSObject
      {
      void toJSON(StringBuilder buffer)
         {
         buffer.append("true");
         }

      boolean toBoolean()
         {
         return true;
         }
      }

   /**
    * One shared instance each for true, false and null. parse and the boolean setters reuse them,
    * so identity checks such as isNull work.
    */
   static JSObject JSTrue = new JSTrueType();

   static JSObject JSFalse = new JSFalseType();

   static JSObject JSNull = new JSNullType();

   /**
    * Array node. Elements live in the data list in index order, while the inherited properties map
    * holds any non-numeric or negative keys.
    */
   static class JSArray extends JSObject
      {
      JSArray()
         {
         }

      JSArray(String json_string)
         {
         this(new ParseReader(json_string));
         }

      /**
       * Uses the same comma loop as the object reader. Elements are appended in order through add,
       * so JSON null becomes JSNull.
       */
      JSArray(ParseReader reader)
         {
         boolean first;

         reader.consume_ws();
         reader.must_consume('[');

         // empty array special case
         reader.consume_ws();
         if (reader.consume(']')) return;

         // parse elements
         first = true;
         while (first || (!first && reader.consume(',')))
            {
            first = false;
            reader.consume_ws();
            add(parse(reader));
            reader.consume_ws();
            }

         reader.must_consume(']');
         }


      // iteration

      public Iterator<JSObject> iterator()
         {
         return data.iterator();
         }

      /**
       * Builds a new list: named property keys first, then "0" up to count()-1 as strings. A
       * two-element array with no named keys gives ["0", "1"].
       */
      public Iterable<String> keys()
         {
         int capacity = data.size() + properties.size();
         ArrayList<String> result = new ArrayList<String>(capacity);
         int size = data.size();
         for (String key : properties.keySet())
            result.add(key);
         for (int i = 0; i < size; i++)
            result.add("" + i);
         return result;
         }


      // properties

      int count()
         {
         // Counts elements only; named properties are not included.
         return data.size();
         }


      // find

      JSObject find(String key)
         {
         // Searches named properties first, then each element depth-first in index order, skipping
         // Java-null gap slots.
         JSObject result = super.find(key);
         if (result == null)
            {
            for (JSObject v : data)
               {
               if (v == null) continue;
               result = v.find(key);
               if (result != null) return result;
               }
            return null;
            }
         else return result;
         }


      // operations

      void clear()
        { data.clear(); }

      JSArray add(JSObject value)
        {
        // Java null is stored as JSNull, so every slot filled through add holds a node.
        if (value == null) value = JSNull;
        data.add(value);
        return this;
        }


      // properties

      JSArray add(String value)
       { return add(new JSString(value)); }

      /**
       * A long argument also ends up here, widened to double, because there is no long overload of
       * add.
       */
      JSArray add(double value)
       { return add(new JSNumber(value)); }

      JSArray add(boolean value)
       { return value ? add(JSTrue) : add(JSFalse); }

      /**
       * Named properties take precedence. Otherwise a name that starts with a digit is read as an
       * index, so get("2") reads element 2. The name must be non-empty, since charAt(0) is read.
       */
      JSObject get(String property_name)
         {
         JSObject result = super.get(property_name);
         if (result != null) return result;
         if (is_digit(property_name.charAt(0)))
            return get(parseInt(property_name));
         return null;
         }

      /**
       * Digit-leading names are sent to the element list, so set("3", v) grows the array like
       * set(3, v). Other names, including "-1", go to the named map.
       */
      void set(String property_name, JSObject new_value)
         {
         if (is_digit(property_name.charAt(0)))
            set(parseInt(property_name), new_value);
         else
            super.set(property_name, new_value);
         }


      // array access

      JSObject get(int index)
         {
         // Negative indexes are kept as named "-N" properties, so they are read back from the map.
         // A non-negative index past the end makes ArrayList.get throw IndexOutOfBoundsException.
         if (index < 0)
            return get("" + index);
         return data.get(index);
         }

      /**
       * Bounds-checked read that returns default_value for an index out of range or a Java-null
       * gap slot, instead of throwing.
       */
      String getString(int index, String default_value)
         {
         if (index < 0 || index >= count())
            return default_value;
         JSObject obj = data.get(index);
         if (obj == null)
            return default_value;
         else
            return obj.toString();
         }

      void set(int index, JSObject value)
         {
         if (value == null)
            value = JSNull;
         // Negative indexes are stored in the named map under "-N" through set(String, ...).
         if (index < 0) set("" + index, value);
         else
            {
            // Gaps are filled with Java null, not JSNull, e.g. set(3, v) on an empty array gives
            // null, null, null, v. find and getString skip those slots, and toJSON writes null.
            while (data.size() <= index)
               data.add(null);
            data.set(index, value);
            }
         }

      void set(int index, String new_value)
          { set(index, new JSString(new_value)); }

      void set(int index, double new_value)
          { set(index, new JSNumber(new_value)); }

      void set(int index, long new_value)
          { set(index, new JSNumber(new_value)); }

      void set(int index, boolean new_value)
         {
         if (new_value) set(index, JSTrue);
         else           set(index, JSFalse);
         }

      /**
       * Writes only the element list, in index order. Entries held in properties are left out of
       * the text.
       */
      void toJSON(StringBuilder buffer)
         {
         boolean first;

      // Array
         buffer.append('[');
         first = true;
         for (JSObject value : data)
            {
            if (first) first = false;
         else buffer.append(',');
            (value == null ? JSNull : value).toJSON(buffer);
            }
         buffer.append(']');
         }

      /**
       * Element list; an index is a position in this list, and a slot may hold Java null after set
       * extends the list.
       */
      ArrayList<JSObject> data = new ArrayList<JSObject>();
      }
   }
