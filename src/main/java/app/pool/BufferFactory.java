/*
 * Singleton ObjectFactory for Buffer: create returns a new Buffer on each call, and newList
 * returns an empty ArrayList presized to capacity.
 */
package app.pool;

import java.util.ArrayList;
import java.util.List;

import factory.ObjectFactory;

import model.Buffer;

public class BufferFactory implements ObjectFactory<Buffer> {

    private static final BufferFactory instance = new BufferFactory();

    private BufferFactory() {
    }

    public static BufferFactory getInstance() {
        return instance;
    }

    @Override
    public List<Buffer> newList(int capacity) {
        return new ArrayList<>(capacity);
    }

    @Override
    public Buffer create() {
        return new Buffer();
    }

}
