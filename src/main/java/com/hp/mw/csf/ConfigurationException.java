/*
 * Signals a configuration failure as a ServiceException. It carries a resource name, a message key
 * given either as a String tag or as an int id, an optional cause, and zero to ten message
 * arguments. The constructors form four families: tag with cause, tag without cause, id with
 * cause, and id without cause. The cause-taking constructors pass every argument unchanged to the
 * ServiceException constructor of the same shape. The cause-free constructors delegate to them
 * with a null cause, so all state lives in the superclass.
 */
package com.hp.mw.csf;

/**
 * Because it is a ServiceException, it can be thrown from any method declared to throw
 * ServiceException, including the lifecycle hooks. It is also what the Configuration accessors
 * declare.
 */
public class ConfigurationException
    extends com.hp.mw.csf.ServiceException
{
    /**
     * Fully qualified name of this class, computed once when the class is initialized;
     * ProductDescriptorSupport.CLASS follows the same pattern.
     */
    public static final String CLASS = ConfigurationException.class.getName();

    /**
     * Base of the tag-with-cause family. The cause-free constructors pass null as exception here,
     * and this class adds no state of its own.
     */
    public ConfigurationException(String resourceName,
                                  String tag,
                                  Throwable exception)
    {
        super(resourceName, tag, exception);
    }

    /**
     * Message arguments keep their positions: argument0 goes to the superclass as its argument0,
     * and so on up to argument9 in the largest overload.
     */
    public ConfigurationException(String resourceName, String tag, Throwable exception, Object argument0) {
        super(resourceName, tag, exception, argument0);
    }

    public ConfigurationException(String resourceName, String tag, Throwable exception, Object argument0, Object argument1) {
        super(resourceName, tag, exception, argument0, argument1);
    }

    public ConfigurationException(String resourceName, String tag, Throwable exception, Object argument0, Object argument1, Object argument2) {
        super(resourceName, tag, exception, argument0, argument1, argument2);
    }

    public ConfigurationException(String resourceName, String tag, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3) {
        super(resourceName, tag, exception, argument0, argument1, argument2, argument3);
    }

    /**
     * Five message arguments, argument0 through argument4, are forwarded in order after the cause;
     * this class never inspects them, so any Object is accepted.
     */
    public ConfigurationException(String resourceName, String tag, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4) {
        super(resourceName, tag, exception, argument0, argument1, argument2, argument3, argument4);
    }

    public ConfigurationException(String resourceName, String tag, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5) {
        super(resourceName, tag, exception, argument0, argument1, argument2, argument3, argument4, argument5);
    }

    public ConfigurationException(String resourceName, String tag, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6) {
        super(resourceName, tag, exception, argument0, argument1, argument2, argument3, argument4, argument5, argument6);
    }

    public ConfigurationException(String resourceName, String tag, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7) {
        super(resourceName, tag, exception, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7);
    }

    public ConfigurationException(String resourceName, String tag, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7, Object argument8) {
        super(resourceName, tag, exception, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8);
    }

    /**
     * Largest tag overload, with ten message arguments; there is no varargs form, so no
     * constructor here takes more than ten.
     */
    public ConfigurationException(String resourceName, String tag, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7, Object argument8, Object argument9) {
        super(resourceName, tag, exception, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8, argument9);
    }

    public ConfigurationException(String resourceName, String tag) 
    {
        // The literal null fits both the Throwable and the Object three-parameter overloads; Java
        // picks Throwable as the more specific type, so this reaches the cause-taking constructor
        // with a null cause and no message arguments.
        this(resourceName, tag, null);
    }    

    /**
     * When calling, take care: if argument0's static type is Throwable, Java resolves the call to
     * the cause-taking constructor instead, so the value becomes the cause rather than a message
     * argument.
     */
    public ConfigurationException(String resourceName, String tag, Object argument0) 
    {
        // As in the three-parameter case, null selects the Throwable overload, so argument0 stays
        // in the first message-argument slot rather than the cause slot.
        this(resourceName, tag, null, argument0);
    }

    public ConfigurationException(String resourceName, String tag, Object argument0, Object argument1) 
    {
        this(resourceName, tag, null, argument0, argument1);
    }    

    public ConfigurationException(String resourceName, String tag, Object argument0, Object argument1, Object argument2) 
    {
        this(resourceName, tag, null, argument0, argument1, argument2);
    }

    public ConfigurationException(String resourceName, String tag, Object argument0, Object argument1, Object argument2, Object argument3) 
    {
        this(resourceName, tag, null, argument0, argument1, argument2, argument3);
    }    

    /**
     * For example, arguments a, b, c, d, e reach the superclass as a null cause followed by a, b,
     * c, d, e.
     */
    public ConfigurationException(String resourceName, String tag, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4) 
    {
        this(resourceName, tag, null, argument0, argument1, argument2, argument3, argument4);
    }

    public ConfigurationException(String resourceName, String tag, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5) 
    {
        this(resourceName, tag, null, argument0, argument1, argument2, argument3, argument4, argument5);
    }    

    public ConfigurationException(String resourceName, String tag, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6) 
    {
        this(resourceName, tag, null, argument0, argument1, argument2, argument3, argument4, argument5, argument6);
    }

    public ConfigurationException(String resourceName, String tag, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7) 
    {
        this(resourceName, tag, null, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7);
    }    

    public ConfigurationException(String resourceName, String tag, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7, Object argument8) 
    {
        this(resourceName, tag, null, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8);
    }

    public ConfigurationException(String resourceName, String tag, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7, Object argument8, Object argument9) 
    {
        // Each cause-free overload inserts exactly one null before its arguments; the ten
        // arguments here become the last ten of the eleven trailing parameters of the cause-taking
        // form.
        this(resourceName, tag, null, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8, argument9);
    }    

    /**
     * Base of the id families, which mirror the tag families with an int message key. An int never
     * converts to String, so a call cannot land in the wrong family.
     */
    public ConfigurationException(String resourceName,
                                  int id,
                                  Throwable exception)
    {
        super(resourceName, id, exception);
    }

    /**
     * Forwards argument0 after the cause, as the tag variant does; the id is passed through
     * unchanged and is not range-checked here.
     */
    public ConfigurationException(String resourceName, int id, Throwable exception, Object argument0) {
        super(resourceName, id, exception, argument0);
    }

    public ConfigurationException(String resourceName, int id, Throwable exception, Object argument0, Object argument1) {
        super(resourceName, id, exception, argument0, argument1);
    }

    public ConfigurationException(String resourceName, int id, Throwable exception, Object argument0, Object argument1, Object argument2) {
        super(resourceName, id, exception, argument0, argument1, argument2);
    }

    public ConfigurationException(String resourceName, int id, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3) {
        super(resourceName, id, exception, argument0, argument1, argument2, argument3);
    }

    public ConfigurationException(String resourceName, int id, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4) {
        super(resourceName, id, exception, argument0, argument1, argument2, argument3, argument4);
    }

    public ConfigurationException(String resourceName, int id, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5) {
        super(resourceName, id, exception, argument0, argument1, argument2, argument3, argument4, argument5);
    }

    public ConfigurationException(String resourceName, int id, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6) {
        super(resourceName, id, exception, argument0, argument1, argument2, argument3, argument4, argument5, argument6);
    }

    public ConfigurationException(String resourceName, int id, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7) {
        super(resourceName, id, exception, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7);
    }

    public ConfigurationException(String resourceName, int id, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7, Object argument8) {
        super(resourceName, id, exception, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8);
    }

    /**
     * Largest id overload, with ten message arguments, the same limit as the tag family.
     */
    public ConfigurationException(String resourceName, int id, Throwable exception, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7, Object argument8, Object argument9) {
        super(resourceName, id, exception, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8, argument9);
    }

    public ConfigurationException(String resourceName, int id) 
    {
        // null resolves to the (String, int, Throwable) overload, the more specific of the two
        // three-parameter forms, giving no cause and no arguments.
        this(resourceName, id, null);
    }    

    /**
     * As in the tag family, a Throwable-typed argument0 binds to the cause-taking overload of the
     * same arity.
     */
    public ConfigurationException(String resourceName, int id, Object argument0) 
    {
        this(resourceName, id, null, argument0);
    }

    public ConfigurationException(String resourceName, int id, Object argument0, Object argument1) 
    {
        this(resourceName, id, null, argument0, argument1);
    }    

    public ConfigurationException(String resourceName, int id, Object argument0, Object argument1, Object argument2) 
    {
        this(resourceName, id, null, argument0, argument1, argument2);
    }

    public ConfigurationException(String resourceName, int id, Object argument0, Object argument1, Object argument2, Object argument3) 
    {
        this(resourceName, id, null, argument0, argument1, argument2, argument3);
    }    

    public ConfigurationException(String resourceName, int id, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4) 
    {
        this(resourceName, id, null, argument0, argument1, argument2, argument3, argument4);
    }

    public ConfigurationException(String resourceName, int id, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5) 
    {
        this(resourceName, id, null, argument0, argument1, argument2, argument3, argument4, argument5);
    }    

    public ConfigurationException(String resourceName, int id, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6) 
    {
        this(resourceName, id, null, argument0, argument1, argument2, argument3, argument4, argument5, argument6);
    }

    public ConfigurationException(String resourceName, int id, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7) 
    {
        this(resourceName, id, null, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7);
    }    

    public ConfigurationException(String resourceName, int id, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7, Object argument8) 
    {
        this(resourceName, id, null, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8);
    }

    public ConfigurationException(String resourceName, int id, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7, Object argument8, Object argument9) 
    {
        // This ends the id family; each of the forty-four constructors comes down to a single
        // superclass constructor call.
        this(resourceName, id, null, argument0, argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8, argument9);
    }

}
