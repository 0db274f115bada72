/*
 * Models a named tree node holding an ordered list of string attributes keyed without regard to
 * case, an ordered list of child nodes, and an 'interesting' flag with a reason. Names and
 * attribute keys pass through changeInvalidChars on the way in, and lookups compare ignoring case.
 * Queries collect descendants by slash path through GetEntities and then filter them by attribute
 * comparison or substring. Output walks the tree depth-first, either as bracketed text through
 * Print, which tracks indentation in a static field shared by every instance, or as Start, AddItem
 * and End calls on a MetaFrame through log.
 */
package com.valralia.api;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class XMLEntity extends MapError   {
    
// 
// data
//     
    protected  Vector attributes          ;    // Vector
    /**
     * Children in insertion order; AddEntity also sets each child's parent to this node.
     */
    protected  Vector entities            ;    // Vector
    /**
     * Set together with reason by SetInteresting and cleared together by SetUnInteresting; Print
     * and log show the reason only while this flag is set.
     */
    protected  boolean     isInteresting       ;
    protected  XMLEntity            parent              ;
    protected  String name                ;
    protected  String reason              ;

    /**
     * When set on a node that is not interesting, log opens the node with an
     * isExternalReference="YES" attribute instead of a plain start.
     */
    protected boolean isExternalReference = false;

// vars
    protected  int     retcode             = 0;
    /**
     * Indentation prefix shared by every instance. printAttributes appends one tab and Print
     * removes one after the children, so each Print call leaves it as it found it and nested calls
     * indent by depth.
     */
    private   static  String tab          = null;

// constants
    private  static final  int     ENTITY_NAME_MAXLEN      = 64;
    /**
     * Selector values for GetEntitiesCompare; ALL and any other unlisted value fall to its default
     * branch, which keeps every candidate that has the attribute.
     */
    public    static final int     EQ                  = 0;
    public    static final int     NE                  = 1;
    public    static final int     LE                  = 2;
    public    static final int     LT                  = 3;
    public    static final int     GE                  = 4;
    public    static final int     GT                  = 5;
    public    static final int     ALL                 = -1;

    public    static final  String    INVALID_STRING_ARG  = "INVALID_STRING_ARGUMENT";
    public    static final  String    INVALID_INT_ARG     = "INVALID_INTEGER_ARGUMENT";
    public    static final  String    XML_GT              = ">";
    public    static final  String    XML_LT              = "<";
    public    static final  String    HTML_GT             = "&gt;";
    public    static final  String    HTML_LT             = "&lt;";
    /**
     * Brackets written around names by Print and printAttributes; being static, they are changed
     * for every instance by setSeparators.
     */
    private static  String    PRNT_LT             = "<";
    private static  String    PRNT_GT             = ">";

    public XMLEntity(String name)
    {
        super();

        attributes      = new Vector();
        entities        = new Vector();
        isInteresting   = false;
        // The name is normalized, so GetName can differ from the argument; for example, "1 cpu"
        // becomes "_1_cpu".
        this.name       = changeInvalidChars(name);
        this.reason     = null;
	this.isExternalReference = false;
    }

    //
    // Toggle leading and trailing characters used when
    // printing entities.
    //
    public static  void setSeparators( String _left_, String _right_ ) 
    {
    	// Affects all later Print output of every entity; passing HTML_LT and HTML_GT makes Print
    	// emit "&lt;" and "&gt;" instead of bare brackets.
    	PRNT_LT = _left_;
    	PRNT_GT = _right_;
    }

//
// Public
//

    public void setExternalReference(boolean b)
    {
	isExternalReference = b;
    }

    public void AddAttribute(String key, int value)
    {
        // The numeric overloads store the decimal text form, so later reads through GetAttribute
        // return strings; for example, 2.5 is stored as "2.5".
        AddAttribute(key, Integer.toString(value));
        
    }

    /**
     * Insert an attribute to the entity
     * @param key Attribute name
     * @param value Attrbiute value
     */
    public void AddAttribute(String key, long value)
    {
        AddAttribute(key, Long.toString(value));
        
    }
    
    public void AddAttribute(String key, double value)
    {
        AddAttribute(key, Double.toString(value));
        
    }

    /**
     * Insert an attribute to the entity
     * @param key Attribute name
     * @param value Attrbiute value
     */
    public void AddAttribute(String key, Object value)
    {
        // A null key or value is logged and ignored rather than stored, so no stored attribute
        // holds null.
        if ((key == null) || (value == null))
        {
            ApiLog.log.println("AddAttribute(" + key + ", " + value + ") : NULL DATA");
            return;
        }

        Enumeration enumeration = attributes.elements();
        // Keys are normalized before matching, so "a b" and "A_B" address the same attribute. A
        // match keeps the stored name and only replaces the value, preserving list order.
        String keyString = changeInvalidChars(key);
        while (enumeration.hasMoreElements())
        {
            XMLAttribute attribute = (XMLAttribute) enumeration.nextElement();
            if (attribute.name.equalsIgnoreCase(keyString))
            {
                // found attribute, change value
                attribute.value = new String(value.toString());
                return;
            }
        }
        // didn't find attribute, add it
        XMLAttribute attribute = new XMLAttribute(keyString, value.toString());
        attributes.addElement(attribute);
    }

    public void AddAttributes(XMLEntity entity)
    {
        // Copies in source order through AddAttribute, so keys already present here are
        // overwritten with the source's values and new ones are appended.
        Enumeration attributes = entity.attributes.elements();
        while (attributes.hasMoreElements())
        {
            XMLAttribute attribute = (XMLAttribute) attributes.nextElement();
            AddAttribute(attribute.name, attribute.value);
        }
    }

    /**
     * Add an entity
     * @param entity Entity to be added
     */
    public void AddEntity(XMLEntity entity)
    {
        entities.addElement(entity);
        // No duplicate check is made, so the same child added twice appears twice in the list.
        entity.parent = this;
    }

    /**
     * Get attribute and compare to specified value. 
     * @param attributeName Name of attribute to get
     * @param value Value to compare to
     * @return Comparison result
     */
    public boolean AttributeEquals(String attributeName, String value)
    {
        String attributeValue;
        // A missing attribute gives false; the value comparison ignores case.
        attributeValue = GetAttribute(changeInvalidChars(attributeName));
        if (attributeValue == null) return false;
        return attributeValue.equalsIgnoreCase(value);
    }
    
    /**
     * Return an Integer of the specified attribute value.
     * @param attributeName Name of attribute
     * @return Value
     */
    public Integer AttributeToInt(String attributeName)
    {
        Integer ret = null;
        try
        {
            String attributeValue = GetAttribute(attributeName);
            if (attributeValue == null) return null;
            // Any parse failure, such as "12a" or "3.0", yields null just as a missing attribute
            // does, so callers cannot tell the two cases apart.
            ret = new Integer(attributeValue.toString());
        }
        catch (Throwable e)
        {
            return null;
        }
        return ret;
    }

    // Public interface (internal)

    public static XMLEntity Create (String name) {
        XMLEntity entity = null;
        try     {
            entity = new XMLEntity(name);
        }
        catch (Throwable t)         {
            // Any Throwable from construction is logged to both AuditLog and Engine.out and
            // reported as a null return, so callers must check for null.
            AuditLog.write(mc.bind("xmlCreateError", "Could not create XMLEntity : {0}", t.getMessage()));
            Engine.out.println("MotiveDE: Error creating XMLEntity " + t.getMessage());
            entity = null;
        }
        return entity;
    }

    public boolean DeleteAttribute(String name)
    {
        String s = changeInvalidChars(name);
        Enumeration myAttributes = attributes.elements();
        while (myAttributes.hasMoreElements())
        {
            XMLAttribute attribute = (XMLAttribute) myAttributes.nextElement();
            if (attribute.name.equalsIgnoreCase(s))
            {
                // Only the first attribute with a matching key is removed. Returning right after
                // the removal stops the enumeration over the changed Vector. AddAttribute never
                // stores duplicate keys, so this removes the key entirely.
                return attributes.removeElement(attribute);
            }
        }
        return false;
    }

    public void DeleteEntities()
    {
        entities.removeAllElements();
    }

    /**
     * Delete entities bearing the name passed
     * @param name Name of entities to delete
     * @return Pass/Fail result
     */
    public boolean DeleteEntities(String name)
    {
        boolean ret = false;
        String s = changeInvalidChars(name);
        // iterate over a copy so removals do not skip elements
        Enumeration myEntities = ((Vector) entities.clone()).elements();
        while (myEntities.hasMoreElements())
        {
            XMLEntity xmle = (XMLEntity) myEntities.nextElement();
            if (s.equalsIgnoreCase(xmle.GetName()))
            {
                // Every matching child is removed. ret holds the result of the last removal, which
                // is true whenever at least one child matched, because each matched element is
                // still in the live list when it is removed.
                ret = entities.removeElement(xmle);
            }
        }
        return ret;
    }

    /**
     * Get attribute
     * @param name Name of attribute
     * @return Attribute value if found, null if not found
     */
    public String GetAttribute(String name)
    {
        if (name == null)
        {
            return null;
        }
        // The name is normalized the same way keys were when stored, then the first key equal to
        // it ignoring case is returned.
        String s = changeInvalidChars(name);                      
        
        Enumeration myAttributes = attributes.elements();
        while (myAttributes.hasMoreElements())
        {
            XMLAttribute attribute = (XMLAttribute) myAttributes.nextElement();
            if (attribute.name.equalsIgnoreCase(s))
            {
                return attribute.value;
            }
        }
        return null;
     }

    //  ================================================
    //          ***   Accessors                          ***
    //  ================================================
    public Enumeration GetEntities()
    {
        // Enumerates the live child list, so changes made while enumerating show through.
        return entities.elements();
    }

    public Enumeration GetAttributeNames()
    {
        Enumeration e = attributes.elements();
        // Names are copied into a new Vector, so the returned enumeration is unaffected by later
        // attribute changes; GetAttributes, by contrast, enumerates the live list.
        Vector v = new Vector(attributes.size());
        while (e.hasMoreElements())
        {
            v.addElement(((XMLAttribute)e.nextElement()).name);
        }
        return v.elements();
    }

    public Enumeration GetAttributes()
    {
        return attributes.elements();
    }

    public Enumeration GetAttributeValues() {
        Enumeration e = attributes.elements();
        Vector v = new Vector(attributes.size());
        while (e.hasMoreElements())
            v.addElement(((XMLAttribute)e.nextElement()).value);
        return v.elements();
    }

    /**
     * Get entities
     * @param path Path of all desired 
     * @return List of entities
     */
    public Enumeration GetEntities(String path)
    {
        Enumeration e = null;
        // A null path returns only the direct children.
        if (path == null) return GetEntities();
       
        String pathCopy = new String(path);
        pathCopy.toLowerCase();
        Vector vector = new Vector();
        
        // lets normalize the incoming path by removing our entity name
        // For example: Host/ABC will be converted to ABC because
        // we are Host.

        int pos = pathCopy.indexOf('/');
        // A leading segment is dropped only when it equals this entity's name ignoring case. On an
        // entity named Host, "host/cpu/core" becomes "cpu/core", while "cpu", which has no slash,
        // is left as is.
        if (pos > 0)
        {
            String s0 = pathCopy.substring(0, pos);
            if (s0.equalsIgnoreCase(name)) {
                pathCopy = pathCopy.substring(pos+1);
            }
        }
        ApiLog.log.println(pathCopy);
        // The remaining path is matched ignoring case against the slash-joined names of
        // descendants below this entity.
        traverseEntity(pathCopy, this, "", vector);

        e = vector.elements();
        return e;

    }

    /**
     * Get entities
     * @param path Path of all desired 
     * @param attributeName Name of attribute
     * @param attributeValue 
     * @param comparison
     * @return List of entities
     */
    public Enumeration GetEntitiesCompare (String path, 
                                String attributeName, 
                                String attributeValue, 
                                int comparison)
    {
        // Candidates come from GetEntities(path), so its path rules apply here; candidates lacking
        // the attribute are skipped before any comparison.
        Enumeration  candidates     = GetEntities(path);
        Vector  matches             = new Vector();
        XMLEntity    entity;
        String attribute            = null;
        String lower                = null;
        String target               = null;
        
        while (candidates.hasMoreElements() == true)
        {
            entity = (XMLEntity)candidates.nextElement();
            if ((attribute = entity.GetAttribute(attributeName)) != null)
            {
                // Both sides are lowercased and compared as strings, not numbers. For example,
                // "10" compares less than "9", so LT matches and GT does not.
                lower     = attribute.toLowerCase();
                target    = attributeValue.toLowerCase();
                switch (comparison)
                {
                    case EQ:    // =
                        if (lower.compareTo(target) == 0)       matches.addElement(entity);
                        break;
                    case LT:    // <
                        if (lower.compareTo(target) <  0)       matches.addElement(entity);
                        break;
                    case LE:    // <=
                        if (lower.compareTo(target) <= 0)       matches.addElement(entity);
                        break;
                    case NE:    // !=
                        if (lower.compareTo(target) != 0)       matches.addElement(entity);
                        break;
                    case GT:    // >
                        if (lower.compareTo(target) >  0)       matches.addElement(entity);
                        break;
                    case GE:    // >=
                        if (lower.compareTo(target) >= 0)       matches.addElement(entity);
                        break;
                    default:    matches.addElement(entity);
                }
            }
        }
        return (matches.elements());
    }
        
    //
    // *** ********
    // *** LIKE ***
    // *** ********
    //
    //  Return all entities (at path) having attributeName that match the substring...
    //
    public Enumeration GetEntitiesLike (String path, String attributeName, String substring)
    {
        Enumeration  candidates     = GetEntities(path);
        Vector  matches             = new Vector();
        XMLEntity    entity;
        String attribute            = null;
        
        while (candidates.hasMoreElements() == true)
        {
            entity = (XMLEntity)candidates.nextElement();
            if ((attribute = entity.GetAttribute(attributeName)) != null)
            {
                // Unlike the other lookups, this substring test is case sensitive; an empty
                // substring matches every candidate that has the attribute.
                if (attribute.indexOf(substring) != -1) {
                    matches.addElement(entity);
                }
            }
        }
        return (matches.elements());
    }

    /**
     * Find a named child entity
     * @param name Name of child entity to find
     * @return XMLEntity if found, null if not found
     */
    public XMLEntity GetEntity(String name)
    {
        // Searches only direct children and returns the first whose name equals the argument
        // ignoring case. The argument is not normalized, so callers must pass the stored form; a
        // null name throws.
        Enumeration myEntities = entities.elements();
        while (myEntities.hasMoreElements())
        {
            XMLEntity xmle = (XMLEntity) myEntities.nextElement();
            if (name.equalsIgnoreCase(xmle.name))
            {
                return xmle;
            }
        }
        return null;
    }

    /**
     * Find a named child entity by target name and value pair.
     * @param tgtName Attribute name of target entity
     * @param tgtValue Attribute value of target entity
     * @return XMLEntity if found, null if not found
     */
    public XMLEntity GetEntity(String tgtName, String tgtValue)
    {
        Enumeration myEntities  = GetEntities();
        Vector foundEntities     = new Vector();
        while (myEntities.hasMoreElements())
        {
            XMLEntity candidate      = (XMLEntity) myEntities.nextElement();

            // Children without tgtName are skipped, and the first child whose value equals
            // tgtValue ignoring case is returned.
            String candidateValue = candidate.GetAttribute(tgtName);
            if (candidateValue == null) continue;
            if (candidateValue.equalsIgnoreCase(tgtValue)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Return entity name
     * @return Entity name
     */
    public String GetName()
    {
        return name;
    }

    /** Get number of attributes */
    public int GetNumAttributes()
    {
        return attributes.size();
    }

    /** Get number of child entities */        
    public int GetNumEntities()
    {
        return entities.size();
    }

    /** Get tree parent of current entity */
    public XMLEntity GetParent()
    {
        return parent;
    }

    /** Get tree parent of current entity by parent name */
    public XMLEntity GetParent(String name)
    {
        // Starts at the parent, so this entity itself never matches even if it has the name. The
        // walk stops at the root, whose parent is null.
        XMLEntity me = parent;
        while (me != null)
        {
            if (name.equalsIgnoreCase(me.name))
                return me;
            me = me.parent;
        }
        return null;
    }

    /** Return attribute of parent */
    public String GetParentAttribute(String parentName, String attributeName)
    {
        XMLEntity parent = GetParent(parentName);
        if (parent == null) return null;
        return parent.GetAttribute(attributeName);
    }

    public int GetReturnCode() { return retcode; }

    public boolean IsInteresting()
    {
        return isInteresting;
    }
// * ======================================================
// print entity to stream
// * ======================================================

    public void Print (PrintWriter pw) {
        // The first Print call initializes the shared indentation to empty.
        if (tab == null) {
            tab = new String("");
        }
        if (isInteresting)
            pw.println(tab + PRNT_LT + name + PRNT_GT + " \"" + reason + "\"");
        else
            pw.println(tab + PRNT_LT + name + PRNT_GT);
        // printAttributes adds one tab and leaves it in place, so children print one level deeper;
        // the trim below restores the caller's level before the closing tag. A root with one empty
        // child prints "<root>", "\t<child>", "\t</child>", "</root>".
        printAttributes(pw);
        printEntities(pw);
        if (tab.length() > 0)
            tab = tab.substring(0, tab.length() - 1);
        pw.println(tab + PRNT_LT + "/" + name + PRNT_GT);
    }

    public void Print () {
        Print(Engine.out);
    }

    public void SetInteresting(String reason)
    {
        // A null reason throws here, because the constructor copies it.
        this.reason = new String(reason);
        this.isInteresting = true;
    }

    public String GetInterestingMessage () { return getInterestingMessage(); }

    public String getInterestingMessage () {
        if (!isInteresting)
            return null;
        return reason;
    }

    public void SetName(String newName) {
        // Normalized as in the constructor, so the stored name can differ from newName.
        name = new String(changeInvalidChars(newName));
    }

    public void SetReturnCode(int newVal) { retcode = newVal; }

    // send uninteresting flag to all entities (recursive)
    public void SetUnInteresting(boolean recursive)
    {
        this.reason = null;
        this.isInteresting = false;

        if (recursive)
        {
		// Collects only the interesting descendants at every depth and clears them; descendants
		// that are not interesting are already clear.
		Enumeration subEnum = GetInterestingEntities();
		while (subEnum.hasMoreElements())
		{
			XMLEntity xent = (XMLEntity)subEnum.nextElement();
			xent.reason = null;
                	xent.isInteresting = false;
		}
        }
    }

    public Enumeration GetInterestingEntities ()
    {
	Vector v = new Vector();

	// Walks all descendants depth-first, parent before its children, adding those marked
	// interesting; this entity itself is not included.
	traverseEntity(this, v);

        return (v.elements());
    }

    /**
     * Change invalid characters in XMLEntity name
     * @param str Entity name to convert
     * @return Corrected entity name
     */
    public static String changeInvalidChars(String str)
    {
        if (str == null) return null;
        String tmp = new String(str);
        // Truncation happens before replacement and prefixing; for example, a 70-character name
        // keeps only its first 64.
        if (tmp.length() > ENTITY_NAME_MAXLEN)
        {
            tmp = tmp.substring(0, ENTITY_NAME_MAXLEN);
        }
        // Each listed character becomes '-' or '_'. Characters not in the list, such as letters,
        // digits, '.' and '-', pass through unchanged.
        String ret = tmp.replace('&', '-').replace('!', '_').
                        replace('<', '-').replace('>', '-').replace(' ', '_').
                        replace('(', '_').replace(')', '_').
                        replace('/', '_').replace('~', '_').
                        replace(':', '_').
                        replace('\'', '_').
                        replace('\\','_').
                        replace(',', '_').
                        replace('$', '_').
                        replace('#', '_').
                        replace('{', '_').replace('}', '_').
                        replace('"', '_').replace('%', '_').replace('*', '_').
                        replace('`', '_').replace('?', '_').replace('/', '_').
                        replace('[', '_').replace(']', '_').replace('@', '_').
                        replace('^', '_').replace('|', '_').replace('+', '_');
        // A name starting with a digit gets a leading underscore; for example, "2cpu" becomes
        // "_2cpu".
        if (ret.length() > 0 && Character.isDigit(ret.charAt(0))) {
            ret = "_"+ret;
        }
        if (ret.length() > 0 && ret.charAt(ret.length()-1) == ']') {
            ret = ret + " ";
        }
        return ret;
    }

    /**
     * Package-private constructor that leaves the name null. Unlike the public constructor it does
     * no normalization, so GetName returns null until SetName is called.
     */
    XMLEntity() {

        attributes      = new Vector();
        entities        = new Vector();
        isInteresting   = false;
        this.name       = null;
        this.reason     = null;
	this.isExternalReference = false;
    }

    private void logAttributes(MetaFrame meta)
    {
        Enumeration e = attributes.elements();
        while (e.hasMoreElements())
        {
            XMLAttribute a = (XMLAttribute)e.nextElement();
            // Each attribute becomes one item under its stored name, in insertion order.
            meta.AddItem(a.name, a.value);
        }
    }

    private void logAttribute(String attrName, String alias, MetaFrame meta)
    {
		String newName = null;
		// When alias is given and this entity has an attribute with that name, the attribute's
		// value becomes the item name. For example, key="cpu" and value="5" with alias "key" and
		// attrName "value" log cpu=5. Otherwise the item is named attrName, and entities lacking
		// attrName log nothing.
		if (alias != null) {
			newName = GetAttribute(alias);
		}
        String value = GetAttribute(attrName);
        if (value != null) {
			if (newName != null)
				meta.AddItem(newName, value);
			else
				meta.AddItem(attrName, value);
        }
    }

    void logAllAttributes(String attrName, String alias, MetaFrame meta)
    {
		// Both names are required, and only direct children are visited, each through
		// logAttribute.
		if ((attrName == null) || (alias == null))
			return;
		
        Enumeration e = entities.elements();
        while (e.hasMoreElements()) {
           	((XMLEntity)e.nextElement()).logAttribute(attrName, alias, meta);
        }
    }
    
    public void GetAllAttributes(String attrName, String alias, XMLEntity entity)
    {
		// Same selection as logAllAttributes, but results are copied into the given entity through
		// AddAttribute, so children yielding the same name overwrite one another and the last one
		// wins.
		if ((attrName == null) || (alias == null))
			return;
    	
        Enumeration e = entities.elements();
        while (e.hasMoreElements())
        {
        	((XMLEntity)e.nextElement()).GetNamedAttribute(attrName, alias, entity);
        }
    }

    private void GetNamedAttribute(String attrName, String alias, XMLEntity entity)
    {
		String newName = null;
		if (alias != null) {
			newName = GetAttribute(alias);
		}
        String value = GetAttribute(attrName);
        if (value != null) {
			if (newName != null)
				entity.AddAttribute(newName, value);
			else
				entity.AddAttribute(attrName, value);
        }
    }

    private void logEntities(MetaFrame meta)
    {
        Enumeration e = entities.elements();
        while (e.hasMoreElements())
        {
            XMLEntity xmle = (XMLEntity) e.nextElement();
            xmle.log(meta);
        }
    }

// log
    public void log(MetaFrame meta)
    {
        // The start call is chosen by priority: interesting first, then external reference, then
        // plain. Exactly one start call is paired with the EndEntity below, and attributes and
        // nested children are emitted between them.
        if (isInteresting)
            meta.StartInterestingEntity(name, reason);
        else if (isExternalReference)
          meta.StartAttributeEntity(name, "isExternalReference", "YES");
        else
            meta.StartEntity(name);
        logAttributes(meta);
        logEntities(meta);
        meta.EndEntity();
    }

    private void printAttributes(PrintWriter pw)
    {
        Enumeration e = attributes.elements();
        // The tab added here stays in place while printEntities runs and is removed by Print after
        // the children.
        tab = tab + '\t';
        while (e.hasMoreElements())
        {
            XMLAttribute a = (XMLAttribute)e.nextElement();
            // Each attribute prints as a one-line element; for example, "\t<cpu>5</cpu>" with the
            // default separators.
            pw.println(tab + PRNT_LT + a.name + PRNT_GT +
              a.value + PRNT_LT + "/" + a.name + PRNT_GT);
        }
    }

    private void printEntities(PrintWriter pw)
    {
        Enumeration e = entities.elements();
        while (e.hasMoreElements())
        {
            XMLEntity xment = (XMLEntity)e.nextElement();
            xment.Print(pw);
        }
    }

    private static void traverseEntity (String name, XMLEntity entity, String path, Vector vec)
    {
        // p accumulates the slash-joined names from the starting entity down to the current child.
        // It is reset to path after each non-matching subtree, and after a match the child's name
        // is cut off again, so the next sibling starts from path.
        String p = path;
        Enumeration e = entity.entities.elements();
        while (e.hasMoreElements())
        {
            XMLEntity xe = (XMLEntity) e.nextElement();
            String next = name.toLowerCase();
            p = p + xe.name;
            // For example, searching for "cpu/core" from a root whose child cpu holds child core:
            // at the root p is "cpu", which does not match, so recursion runs with "cpu/". There p
            // becomes "cpu/core", which matches and is collected. The children of a matching
            // entity are not searched.
            if (!next.equalsIgnoreCase(p))
            {
                traverseEntity(name, xe, p+"/", vec);
                p = path;
                continue;
            }
            vec.addElement(xe);
            int pos = p.lastIndexOf(xe.name);
            if (pos != -1)
                p = p.substring(0, pos);
        }
    }

    private static void traverseEntity (XMLEntity entity, Vector vec)
    {
        Enumeration e = entity.entities.elements();
        while (e.hasMoreElements())
        {
            XMLEntity xe = (XMLEntity) e.nextElement();
            // Each entity is checked before recursing into it, which gives parent-before-children
            // order.
            if (xe.isInteresting)
            {
                vec.addElement(xe);
            }
            traverseEntity(xe, vec);
        }
    }

    }
