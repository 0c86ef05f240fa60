/*
 * Wraps a BytesMessage in a dynamic proxy that passes every BytesMessage call to the real message,
 * with two adjustments. After reset, the read position is moved past the first offset bytes, and
 * getBodyLength reports the length minus offset. create resets once, so the view starts already
 * past the offset.
 */
package io.toro.martini.tracker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * A view of a {@link BytesMessage} whose body starts {@code offset} bytes in: it is
 * positioned there when created and again whenever it is reset. All else is the message's.
 */
final class OffsetByteMessage implements InvocationHandler {

    private final BytesMessage message;
    private final int offset;

    private OffsetByteMessage(BytesMessage message, int offset) {
        this.message = message;
        this.offset = offset;
    }

    static BytesMessage create(BytesMessage message, int offset) {
        BytesMessage view = (BytesMessage) Proxy.newProxyInstance(OffsetByteMessage.class.getClassLoader(),
            new Class<?>[] {BytesMessage.class}, new OffsetByteMessage(message, offset));
        try {
            view.reset();
        } catch (JMSException e) {
            // A JMSException from the real reset or from the skip that follows it surfaces here as
            // an argument error.
            throw new IllegalArgumentException("Could not skip " + offset + " bytes of " + message, e);
        }
        return view;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            result = method.invoke(message, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets callers see the message's own exception, such as
            // JMSException, rather than the reflection wrapper.
            throw e.getCause();
        }
        if (method.getName().equals("reset")) {
            // This runs after the real reset, so the skip starts at the beginning of the body;
            // with offset 4, the next read returns byte 4.
            message.readBytes(new byte[offset]);
        } else if (method.getName().equals("getBodyLength")) {
            // A 100-byte body viewed with offset 4 reports 96.
            return (Long) result - offset;
        }
        return result;
    }
}
