package com.hp.mw.csf;

import com.hp.mw.common.lang.WrapperException;

/**
 * Common wrapper module control exceptions.
 *
 */
public class ServiceException extends WrapperException {

    //-----------------------------------------------------
    // Static Members
    //-----------------------------------------------------

    public static final String CLASS = ServiceException.class.getName();

    //-----------------------------------------------------
    // Constructor
    //-----------------------------------------------------

    /** Construct exception using parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Throwable cause){
        // The template, code, cause and up to nine arguments are passed unchanged to
        // WrapperException. The overloads that follow differ only in how many positional arguments
        // they take, from one to nine.
        super(template, code, cause);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Throwable cause,
        final Object arg1) {
        // arg1 keeps its position. Each later overload appends one more argument in the same order
        // it was given.
        super(template, code, cause, arg1);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2) {
        super(template, code, cause, arg1, arg2);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3) {
        super(template, code, cause, arg1, arg2, arg3);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        super(template, code, cause, arg1, arg2, arg3, arg4);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
        super(template, code, cause, arg1, arg2, arg3, arg4, arg5);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6) {
        super(template, code, cause, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6, final Object arg7) {
        super(template, code, cause, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6, final Object arg7, final Object arg8) {
        super(template, code, cause, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6, final Object arg7, final Object arg8, final Object arg9) {
        super(template, code, cause, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code){
        // This overload has no cause, so null is passed in the cause position.
        super(template, code, null);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Object arg1) {
        // null stands for the missing cause, and the arguments follow it in their original order.
        // These overloads are written without a cast to Throwable. ServiceRuntimeException adds
        // that cast in the same calls so the compiler picks the overload with a cause.
        super(template, code, null, arg1);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Object arg1, final Object arg2) {
        // The same no-cause pattern continues in each overload up to nine arguments.
        super(template, code, null, arg1, arg2);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Object arg1, final Object arg2,
        final Object arg3) {
        super(template, code, null, arg1, arg2, arg3);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Object arg1, final Object arg2,
        final Object arg3, final Object arg4) {
        super(template, code, null, arg1, arg2, arg3, arg4);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Object arg1, final Object arg2,
        final Object arg3, final Object arg4, final Object arg5) {
        super(template, code, null, arg1, arg2, arg3, arg4, arg5);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Object arg1, final Object arg2,
        final Object arg3, final Object arg4, final Object arg5, final Object arg6) {
        super(template, code, null, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Object arg1, final Object arg2,
        final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7) {
        super(template, code, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Object arg1, final Object arg2,
        final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7,
        final Object arg8) {
        super(template, code, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings({ "unchecked" })
    public ServiceException(final String template, final int code, final Object arg1, final Object arg2,
        final Object arg3, final Object arg4, final Object arg5, final Object arg6, final Object arg7,
        final Object arg8, final Object arg9) {
        // This is the largest no-cause form: null for the cause, then nine arguments.
        super(template, code, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }

    /** Construct exception using parameter values.*/
    public ServiceException(final String message, final String template, final Throwable cause){
        // This family takes a message string ahead of the template and carries no numeric code.
        // Everything is passed through to the matching WrapperException constructor.
        super(message, template, cause);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    public ServiceException(final String message, final String template, final Throwable cause,
        final Object arg1) {
        // As in the code-based family, each later overload adds one trailing argument, up to nine.
        super(message, template, cause, arg1);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    public ServiceException(final String message, final String template, final Throwable cause,
        final Object arg1, final Object arg2) {
        super(message, template, cause, arg1, arg2);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    public ServiceException(final String message, final String template, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3) {
        super(message, template, cause, arg1, arg2, arg3);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    public ServiceException(final String message, final String template, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        super(message, template, cause, arg1, arg2, arg3, arg4);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    public ServiceException(final String message, final String template, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
        super(message, template, cause, arg1, arg2, arg3, arg4, arg5);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    public ServiceException(final String message, final String template, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6) {
        super(message, template, cause, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    public ServiceException(final String message, final String template, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6, final Object arg7) {
        super(message, template, cause, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    public ServiceException(final String message, final String template, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6, final Object arg7, final Object arg8) {
        super(message, template, cause, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    public ServiceException(final String message, final String template, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6, final Object arg7, final Object arg8, final Object arg9) {
        super(message, template, cause, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    public ServiceException(final String message, final String template){
        // This is the message/template form with no cause, so null is passed in the cause
        // position.
        super(message, template, null);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    public ServiceException(final String message, final String template, final Object arg1) {
        // null sits in the cause position, and the arguments follow it in order.
        super(message, template, null, arg1);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    public ServiceException(final String message, final String template, final Object arg1,
        final Object arg2) {
        super(message, template, null, arg1, arg2);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    public ServiceException(final String message, final String template, final Object arg1,
        final Object arg2, final Object arg3) {
        super(message, template, null, arg1, arg2, arg3);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    public ServiceException(final String message, final String template, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4) {
        super(message, template, null, arg1, arg2, arg3, arg4);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    public ServiceException(final String message, final String template, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
        super(message, template, null, arg1, arg2, arg3, arg4, arg5);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    public ServiceException(final String message, final String template, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6) {
        super(message, template, null, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    public ServiceException(final String message, final String template, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6,
        final Object arg7) {
        super(message, template, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    public ServiceException(final String message, final String template, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6,
        final Object arg7, final Object arg8) {
        super(message, template, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    public ServiceException(final String message, final String template, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6,
        final Object arg7, final Object arg8, final Object arg9) {
        // This is the largest message/template form without a cause.
        super(message, template, null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }

    /** Create a new exception instance using exception parameter values.*/
    public ServiceException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6, final Object arg7, final Object arg8, final Object arg9, final Object arg10) {
        super(template, code, cause, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
    }

    /** Create a new exception instance using exception parameter values.*/
    public ServiceException(final String message, final String template, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6, final Object arg7, final Object arg8, final Object arg9, final Object arg10) {
        super(message, template, cause, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
    }
}
