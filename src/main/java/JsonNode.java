/*
 * Parses a JSON text into a tree of JsonNode objects and reads values back out of that tree. parse
 * stores the text and a cursor in a new node, then recursive-descent methods (parseObject,
 * parseValue, parseArray, parseString, parseInteger) consume characters through nextChar and use
 * back to un-read one character when they look ahead. An object node keeps member names and
 * children in the parallel keys and values vectors. A leaf or array node has those vectors nulled
 * and keeps its payload in value. The getters look a name up in keys and convert the matching
 * child's value, and toString writes the tree back out as JSON text.
 */
import java.util.Vector;

/**
 * JSON DOM parser
 *
 */

public final class JsonNode {

    /**
     * Payload of a leaf or array node: an Integer, Boolean, String, a Vector of child nodes, or
     * null for a JSON null.
     */
    private Object value = null;
    /**
     * Member names, kept in the same order as values, so the name at index i belongs to the child
     * at index i.
     */
    Vector keys = new Vector();
    private Vector values = new Vector();
    
    /**
     * Parse cursor state; parse sets it only on the root node, and every parse method reads and
     * moves it.
     */
    private String text = null;
    private int position = 0;
    private int length = 0;

    public JsonNode() {
    }

    /**
     * The text must not be null, and its top level must be an object, so parse("[1]") returns
     * null. Any text after the closing brace is ignored, and a malformed object also gives null.
     */
    public static JsonNode parse(String data) {
        JsonNode doc = new JsonNode();
        doc.text = data;
        doc.position = 0;
        doc.length = doc.text.length();
        return doc.parseObject();
    }

    /**
     * Wraps an int in an Integer leaf; put(String, int) uses it.
     */
    private JsonNode(int v) {
        this(new Integer(v));	
    }

    /**
     * Nulling keys and values makes the getters return null for this node and sends toString to
     * the value branches. put rebuilds both vectors if it is called on such a node.
     */
    private JsonNode(Object v) {
        values = keys = null;
        value = v;
    }

    private int remaining() {
        return (length - position);
    }

    private void back() {
        if (position > 0) {
            position--;
        }
    }

    private char nextChar() {
        // At the end of the text this returns '\0' and does not advance, so the string parser
        // treats '\0' as an unterminated string.
        return (remaining() < 1) ? '\0' : text.charAt(position++);
    }

    /**
     * When fewer than count characters remain it returns "" and leaves the cursor unchanged, so
     * keyword and hex checks fail.
     */
    private String readChars(int count) {				
        if (remaining() < count) {
            return "";
        }
        int s = position;
        position += count;
        return text.substring(s, position);			
    }

    private char nextNonSpace() {
        char c;
        // Only spaces and tabs are skipped, so a line break between tokens is read as an ordinary
        // character and makes the surrounding object or array fail to parse.
        while (((c = nextChar()) == ' ') || (c == '\t')) {}
        return c;
    }

    /**
     * Trace for {"a":1,"b":2}: '{' is read, then '"' starts key a, ':' and value 1 follow, and the
     * ',' is consumed. Key b and value 2 follow, and '}' is pushed back because it is not a comma.
     * On the next pass '}' is not a quote, so it is pushed back and the loop ends, and the final
     * check finds '}'.
     */
    private JsonNode parseObject() {
        if (nextNonSpace() != '{') {
            return null;
        }
        
        JsonNode tree = new JsonNode();
        for (;;) {
            // A member must start with a quote; any other character ends the member list and is
            // left for the closing-brace check.
            if (nextNonSpace() != '"') {
                back();
                break;
            }
            
            String key = parseString();
            if (key == null) {
                return null;
            }
            if (nextNonSpace() != ':') {
                return null;
            }
            
            JsonNode value = parseValue();
            // The comma is optional; when it is missing, the character is pushed back so the next
            // member or the closing brace can read it.
            if (nextNonSpace() != ',') {
                back();
            }
            
            // A null result stops the member loop without storing anything, and the closing-brace
            // check decides the outcome. A JSON null literal is still stored, because it arrives
            // as a node whose value is null rather than as null.
            if (value == null) {
                break;
            }
            // put removes an earlier member with the same name, so with a repeated key the last
            // value wins and moves to the end of the order.
            tree.put(key, value);
        }
        
        char c = nextNonSpace();
        return (c != '}') ? null : tree;		
    }

    /**
     * Chooses the value type from its first non-space character. Fractions and exponents are
     * rejected, and the words true, false and null match in any letter case. A closing ']' or '}'
     * is pushed back and gives null, which is how parseArray and parseObject detect the end of
     * their contents.
     */
    private JsonNode parseValue() {
        char c = nextNonSpace();
        if (c >= '0' && c <= '9') {
            // Un-reads the first digit so that parseInteger sees the whole number.
            back();
            Integer v = parseInteger();
            return (v == null) ? null : new JsonNode(v);
        }
        switch (c) {
            case '{':
                back();
                return parseObject();

            case '[':
                back();
                Vector array = parseArray();
                return (array == null) ? null : new JsonNode(array);

            case '"':
                String s = parseString();
                if (s == null) {
                    return null;
                }
                return new JsonNode(s);

            // Pushed back so that the enclosing parseArray or parseObject can read the closing
            // bracket itself.
            case ']':
            case '}':
                back();
                return null;	

            case 'e':
            case '.':
                return null;

            // The magnitude is parsed and then negated, so "-12" becomes -12.
            case '-':
                Integer n = parseInteger();
                if (n == null) {
                    return null;
                }
                return new JsonNode(new Integer(-n.intValue()));
                
            case 't':
            case 'T':
                // The first letter is already consumed, so the next three characters are compared
                // in lower case: "TRUE" and "tRuE" both match. On a mismatch those characters stay
                // consumed.
                if (readChars(3).toLowerCase().equals("rue")) {
                    return new JsonNode(new Boolean(true));
                }
                break;

            case 'f':
            case 'F':
                if (readChars(4).toLowerCase().equals("alse"))
                    return new JsonNode(new Boolean(false));
                break;

            case 'n':
            case 'N':
                if (readChars(3).toLowerCase().equals("ull"))
                    return new JsonNode(null);
                break;
        }
        
        return null;		
    }

    /**
     * Returns null only when no characters remain. If the first character is not a digit, the
     * result is 0.
     */
    private Integer parseInteger() {
        if (remaining() < 1)
                return null;

        int result = 0;
        char c;
        while ((c = nextChar()) >= '0' && c <= '9') {
            // Subtracting 48, the code of '0', turns a digit character into its value; "42" gives
            // 4, then 4*10+2 = 42.
            result = (result * 10) + c - 48;
        }
        
        // Un-reads the first non-digit, such as ',' or '}', so the caller can see it.
        back();			
        return new Integer(result);	
    }

    /**
     * Called after the opening quote has been consumed. It returns the text up to the closing
     * quote with escapes resolved, or null if the text ends or a raw CR or LF appears first.
     */
    private String parseString() {
        StringBuffer sb = new StringBuffer();
        if (remaining() < 1) {
            return null;
        }

        for (;;) {
            char c = nextChar();
            switch (c) {
                case '\0':
                case '\n':
                case '\r':
                    return null;

                case '"':
                    return sb.toString();	

                case '\\':
                    switch (c = nextChar()) {
                        case 'u':
                            // Takes four hex digits. If fewer than four remain, readChars gives
                            // "", and Integer.parseInt throws NumberFormatException, which makes
                            // the string a syntax error.
                            String ss = readChars(4);
                            try {
                                sb.append((char) Integer.parseInt(ss, 16));
                            } catch (NumberFormatException e) {
                                return null;
                            }
                            break;

                        // Takes two hex digits and appends the character with that code; fewer
                        // than two digits, or bad digits, make the string fail.
                        case 'x':
                            ss = readChars(2);
                            try {
                                sb.append((char) Integer.parseInt(ss, 16));
                            } catch (NumberFormatException e) {
                                return null;
                            }
                            break;

                        case 'b':
                            sb.append('\b');
                            break;

                        case 'f':
                            sb.append('\f');
                            break;

                        case 'n':
                            sb.append('\n');
                            break;

                        case 'r':
                            sb.append('\r');
                            break;

                        case 't':
                            sb.append('\t');
                            break;

                        // Any other escaped character is kept as it is, which covers \", \\ and
                        // \/.
                        default:
                            sb.append(c);	
                            break;			
                    }		
                    break;		

                default:
                    sb.append(c);	
                    break;		
            }	
        }	
    }

    /**
     * Trace for [1,2]: '[' is read, 1 is added, and ',' continues the loop. Then 2 is added, and
     * ']' ends the loop and passes the final check. For [], parseValue pushes back ']' and returns
     * null, and the break branch reads that ']'.
     */
    private Vector parseArray() {
        if (nextNonSpace() != '[') {
            return null;
        }

        Vector result = new Vector();			
        char c;
        do	{
            JsonNode value = parseValue();
            if (value == null) {
                //  Must be ']'
                c = nextNonSpace();
                break;
            }
            result.addElement(value);	
        } while ((c = nextNonSpace()) == ',');
        
        return (c != ']') ? null : result;		
    }	

    /**
     * Keeps each name at most once: an existing member is removed before the new one is appended,
     * so a replaced member moves to the end.
     */
    public final void put(String k, JsonNode v) {
        if (values == null) {
            values = new Vector();
            keys = new Vector();
        } else {
            // Remove any existing member with that name
            int i = keys.indexOf(k);
            if (i >= 0) {
                keys.removeElementAt(i);
                values.removeElementAt(i);
            }
        }

        // Add the new member
        keys.addElement(k);
        values.addElement(v);					
    }

    public final void put(String k, int v) {
        put(k, new JsonNode(v));		
    }

    /**
     * Gives the member name at index i, or null when i is out of range or the node has no members;
     * it allows enumeration together with the key order.
     */
    public final String keyAt(int i) {
        return (keys != null && i >= 0 && i < keys.size()) ? (String) keys.elementAt(i) : null;	
    }

    /**
     * Converts the member's value: true gives 1 and false gives 0, an Integer is returned as it
     * is, a String is parsed, and a null value gives 0. A missing name or an array gives null.
     */
    public final Integer getInteger(String k) {		
        if (values == null) {
            return null;
        }

        int i = keys.indexOf(k);
        if (i < 0) {
            return null;
        }					
        JsonNode v = (JsonNode) values.elementAt(i);
        if (v.value instanceof Boolean) {
            return (((Boolean) v.value).booleanValue()) ? new Integer(1): new Integer(0);                   
        } else if (v.value instanceof Integer) {	
            return (Integer) v.value;		
        } else if (v.value instanceof String) {
            // Integer.parseInt throws NumberFormatException for non-numeric text, and this method
            // does not catch it.
            return new Integer(Integer.parseInt((String) v.value));			
        } else if (v.value == null) {
            return new Integer(0);          
        }
        return null;			
    }

    /**
     * Uses the same conversions as getInteger but produces text; a null value gives the string
     * "null" rather than null.
     */
    public final String getString(String k) {		
        if (values == null) {
            return null;	
        }
        int i = keys.indexOf(k);
        if (i < 0) {
            return null;
        }		
        JsonNode v = (JsonNode) values.elementAt(i);
        if (v.value instanceof Boolean) {
            return (((Boolean) v.value).booleanValue()) ? "true" : "false";			
        } else if (v.value instanceof Integer) {
            return ((Integer) v.value).toString();
        } else if  (v.value instanceof String) {
            return (String) v.value;
        } else if (v.value == null) {
            return "null";
        }
        return null;
    }

    /**
     * Returns the child node itself, so a nested object or array can be read with the same
     * getters.
     */
    public final JsonNode getNode(String k) {
        if (values == null) {
            return null;	
        }        
        int i = keys.indexOf(k);
        if (i >= 0) {
            return (JsonNode) values.elementAt(i);			
        }
        return null;
    }

    /**
     * Chooses the output form by what the node holds: members make an object, and otherwise value
     * decides between array, boolean, number, string or null.
     */
    public final String toString() {		
        StringBuffer sb = new StringBuffer();

        // Object ?
        if (keys != null && keys.size() > 0) {				
            sb.append('{');							      
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    sb.append(','); 
                }
                sb.append('"');
                sb.append(keys.elementAt(i));
                sb.append('"');
                sb.append(':');				
                // Appending a child node calls its toString, so nested objects and arrays are
                // written recursively.
                sb.append(values.elementAt(i));				
            }						
            sb.append('}');					
        } else if (value instanceof Vector) {
            // Array ?				
            sb.append('[');				
            for (int i = 0; i < ((Vector) value).size(); i++) {
                if (i > 0) {
                    sb.append(','); 
                }
                sb.append(((Vector) value).elementAt(i));								                                
            }				
            sb.append(']');				
        } else if (value instanceof Boolean) {
            // Primitive ?				
            sb.append(((Boolean) value).booleanValue() ? "true": "false");						
        } else if (value instanceof Integer) {
            sb.append(((Integer) value).toString());			
        } else if (value instanceof String) {				
            sb.append('"');
            sb.append(value);
            sb.append('"');				
        } else if (value == null) {
            sb.append("null");		
        }		

        return sb.toString();
    }
}
