/*
 * Declares the storage operations for push messages, with rows looked up and deleted by integer
 * id.
 */
package app.push;

import java.util.List;

public interface PushMessageDao {

    PushMessage get(int id);

    List<PushMessage> getAll();

    void deleteAll();

    void deleteById(int id);

    void insert(PushMessage message);

    void update(PushMessage message);
}
