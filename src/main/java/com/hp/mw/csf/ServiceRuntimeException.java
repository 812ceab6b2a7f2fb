package com.hp.mw.csf;

import com.hp.mw.common.lang.WrapperRuntimeException;

/**
 * Common wrapper exception support and the base of all service runtime exceptions.
 *
 */
public class ServiceRuntimeException extends WrapperRuntimeException {

    //-----------------------------------------------------
    // Static Members
    //-----------------------------------------------------

    /** Name of this class.*/
    private static final String CLASS = ServiceRuntimeException.class.getName();

    //-----------------------------------------------------
    // Constructor
    //-----------------------------------------------------

    /** Construct exception using parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Throwable cause){
        // The template, code and cause are passed unchanged to WrapperRuntimeException. Because it
        // is unchecked, callers are not forced to declare this exception.
        super(template, code, cause);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Throwable cause,
        final Object arg1) {
        // The overloads up to arg9 each append one positional argument, in the same order it was
        // given.
        super(template, code, cause, arg1);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2) {
        super(template, code, cause, arg1, arg2);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3) {
        super(template, code, cause, arg1, arg2, arg3);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        super(template, code, cause, arg1, arg2, arg3, arg4);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
        super(template, code, cause, arg1, arg2, arg3, arg4, arg5);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6) {
        super(template, code, cause, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6, final Object arg7) {
        super(template, code, cause, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6, final Object arg7, final Object arg8) {
        super(template, code, cause, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    /** Create a new exception instance using excpetion parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Throwable cause,
        final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5,
        final Object arg6, final Object arg7, final Object arg8, final Object arg9) {
        super(template, code, cause, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code){
        // There is no cause here, so null is passed in the cause position.
        super(template, code, null);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Object arg1) {
        // The cast to Throwable makes null bind to the cause parameter, so arg1 stays the first
        // message argument. Every no-cause overload below uses the same cast.
        super(template, code, (Throwable)null, arg1);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Object arg1,
        final Object arg2) {
        super(template, code, (Throwable)null, arg1, arg2);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Object arg1,
        final Object arg2, final Object arg3) {
        super(template, code, (Throwable)null, arg1, arg2, arg3);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4) {
        super(template, code, (Throwable)null, arg1, arg2, arg3, arg4);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
        super(template, code, (Throwable)null, arg1, arg2, arg3, arg4, arg5);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6) {
        super(template, code, (Throwable)null, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6,
        final Object arg7) {
        super(template, code, (Throwable)null, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6,
        final Object arg7, final Object arg8) {
        super(template, code, (Throwable)null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    /** Constructs a new exception instance using exception parameter values.*/
    @SuppressWarnings("unchecked")
	public ServiceRuntimeException(final String template, final int code, final Object arg1,
        final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6,
        final Object arg7, final Object arg8, final Object arg9) {
        // This is the largest no-cause form: a null cause, then nine arguments.
        super(template, code, (Throwable)null, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }
}
