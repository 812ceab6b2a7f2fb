/*
 * Exception type whose constructors forward their arguments unchanged to ServiceException. They
 * come in three families: a message number with an explicit nested cause, a message number without
 * one, and a string code without one. Each family takes from zero up to ten further arguments. The
 * families without a cause pass null in the cause position, so every constructor reaches a
 * superclass constructor of the same shape: bundle, identifier, cause, then arguments.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.ServiceException;

public class DependencyException extends ServiceException {
    /**
     * Holds the fully qualified name of this class.
     */
    public static final String  CLASS = DependencyException.class.getName();

    /**
     * When the third argument is a Throwable or a literal null, Java picks this overload over the
     * one taking a single Object, so the value becomes the nested cause. Cast it to Object to pass
     * it as a message argument instead.
     */
    public DependencyException(String bundle, int number, Throwable nested) {
        super(bundle, number, nested);
    }

    /**
     * Each further argument is forwarded in the position it is given, after the cause.
     */
    public DependencyException(String bundle, int number, Throwable nested, Object a) {
        super(bundle, number, nested, a);
    }

    public DependencyException(String bundle, int number, Throwable nested, Object a, Object b) {
        super(bundle, number, nested, a, b);
    }

    public DependencyException(String bundle, int number, Throwable nested, Object a, Object b, Object c) {
        super(bundle, number, nested, a, b, c);
    }

    public DependencyException(String bundle, int number, Throwable nested, Object a, Object b, Object c, Object d) {
        super(bundle, number, nested, a, b, c, d);
    }

    public DependencyException(String bundle, int number, Throwable nested, Object a, Object b, Object c, Object d, Object e) {
        super(bundle, number, nested, a, b, c, d, e);
    }

    public DependencyException(String bundle, int number, Throwable nested, Object a, Object b, Object c, Object d, Object e, Object f) {
        super(bundle, number, nested, a, b, c, d, e, f);
    }

    public DependencyException(String bundle, int number, Throwable nested, Object a, Object b, Object c, Object d, Object e, Object f, Object g) {
        super(bundle, number, nested, a, b, c, d, e, f, g);
    }

    public DependencyException(String bundle, int number, Throwable nested, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
        super(bundle, number, nested, a, b, c, d, e, f, g, h);
    }

    public DependencyException(String bundle, int number, Throwable nested, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h, Object i) {
        super(bundle, number, nested, a, b, c, d, e, f, g, h, i);
    }

    /**
     * The largest overload in the nested-cause family, with ten message arguments; none of these
     * constructors accepts more.
     */
    public DependencyException(String bundle, int number, Throwable nested, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h, Object i, Object k) {
        super(bundle, number, nested, a, b, c, d, e, f, g, h, i, k);
    }

    /**
     * Passes an explicit null cause. The nested-cause constructors above cover the same argument
     * counts with a cause.
     */
    public DependencyException(String bundle, int number) {
        super(bundle, number, null);
    }

    /**
     * Chosen for a third argument that is not a Throwable. It becomes the first message argument,
     * and the cause is null.
     */
    public DependencyException(String bundle, int number, Object a) {
        super(bundle, number, null, a);
    }

    public DependencyException(String bundle, int number, Object a, Object b) {
        super(bundle, number, null, a, b);
    }

    public DependencyException(String bundle, int number, Object a, Object b, Object c) {
        super(bundle, number, null, a, b, c);
    }

    public DependencyException(String bundle, int number, Object a, Object b, Object c, Object d) {
        super(bundle, number, null, a, b, c, d);
    }

    public DependencyException(String bundle, int number, Object a, Object b, Object c, Object d, Object e) {
        super(bundle, number, null, a, b, c, d, e);
    }

    public DependencyException(String bundle, int number, Object a, Object b, Object c, Object d, Object e, Object f) {
        super(bundle, number, null, a, b, c, d, e, f);
    }

    public DependencyException(String bundle, int number, Object a, Object b, Object c, Object d, Object e, Object f, Object g) {
        super(bundle, number, null, a, b, c, d, e, f, g);
    }

    public DependencyException(String bundle, int number, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
        super(bundle, number, null, a, b, c, d, e, f, g, h);
    }

    public DependencyException(String bundle, int number, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h, Object i) {
        super(bundle, number, null, a, b, c, d, e, f, g, h, i);
    }

    /**
     * The largest overload in the numbered family without a cause, again with ten message
     * arguments.
     */
    public DependencyException(String bundle, int number, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h, Object i, Object k) {
        super(bundle, number, null, a, b, c, d, e, f, g, h, i, k);
    }

    /**
     * Identifies the message by a string code instead of a number. The type of the second
     * argument, String or int, decides which family is called.
     */
    public DependencyException(String bundle, String code) {
        super(bundle, code, null);
    }

    /**
     * The cause is null throughout this family; no code-based constructor takes a nested
     * exception.
     */
    public DependencyException(String bundle, String code, Object a) {
        super(bundle, code, null, a);
    }

    public DependencyException(String bundle, String code, Object a, Object b) {
        super(bundle, code, null, a, b);
    }

    public DependencyException(String bundle, String code, Object a, Object b, Object c) {
        super(bundle, code, null, a, b, c);
    }

    public DependencyException(String bundle, String code, Object a, Object b, Object c, Object d) {
        super(bundle, code, null, a, b, c, d);
    }

    public DependencyException(String bundle, String code, Object a, Object b, Object c, Object d, Object e) {
        super(bundle, code, null, a, b, c, d, e);
    }

    public DependencyException(String bundle, String code, Object a, Object b, Object c, Object d, Object e, Object f) {
        super(bundle, code, null, a, b, c, d, e, f);
    }

    public DependencyException(String bundle, String code, Object a, Object b, Object c, Object d, Object e, Object f, Object g) {
        super(bundle, code, null, a, b, c, d, e, f, g);
    }

    public DependencyException(String bundle, String code, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
        super(bundle, code, null, a, b, c, d, e, f, g, h);
    }

    public DependencyException(String bundle, String code, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h, Object i) {
        super(bundle, code, null, a, b, c, d, e, f, g, h, i);
    }

    /**
     * The largest code-based overload, taking ten message arguments.
     */
    public DependencyException(String bundle, String code, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h, Object i, Object k) {
        super(bundle, code, null, a, b, c, d, e, f, g, h, i, k);
    }

} /* DependencyException */
