/**
 * Doubly linked list: one object is both a list (head, tail, size) and a node of
 * another list (list, prev, next, value).
 */
public final class NodeList {

    // As a list
    public NodeList head;
    public NodeList tail;
    public int size;

    // As a node
    public NodeList list;
    public NodeList prev;
    public NodeList next;
    public Object value;

    // Unlinks x from the list that holds it and empties it as a list
    public static final void clear(NodeList x) {
        // x also leaves the list it was a node of.
        detach(x);
        for (NodeList n = x.head; n != null;) {
            NodeList following = n.next;
            // The nodes keep their values; only their links are cleared.
            n.list = null;
            n.prev = null;
            n.next = null;
            n = following;
        }
        x.head = null;
        x.tail = null;
        x.size = 0;
    }

    public static final void append(NodeList list, NodeList node, Object value) {
        // Detaching first lets a node move from any list while both sizes stay right.
        detach(node);
        insertAfter(list, list.tail, node, value);
    }

    // Links node before anchor (at the tail when anchor is null)
    public static final void insertBefore(NodeList list, NodeList anchor, NodeList node, Object value) {
        detach(node);
        // With anchor at the head, anchor.prev is null and the node becomes the new head.
        insertAfter(list, anchor == null ? list.tail : anchor.prev, node, value);
    }

    // Links node after anchor (at the head when anchor is null)
    public static final void insertAfter(NodeList list, NodeList anchor, NodeList node, Object value) {
        detach(node);
        node.value = value;
        node.list = list;
        node.prev = anchor;
        // The neighbours are read from anchor or the head before any link changes.
        node.next = anchor == null ? list.head : anchor.next;
        if (node.prev == null) {
            list.head = node;
        } else {
            node.prev.next = node;
        }
        if (node.next == null) {
            list.tail = node;
        } else {
            node.next.prev = node;
        }
        // size stays right only while every change goes through these methods.
        list.size++;
    }

    public static final void detach(NodeList node) {
        NodeList list = node.list;
        if (list == null) {
            return;
        }
        if (node.prev == null) {
            list.head = node.next;
        } else {
            node.prev.next = node.next;
        }
        if (node.next == null) {
            list.tail = node.prev;
        } else {
            node.next.prev = node.prev;
        }
        list.size--;
        node.list = null;
        node.prev = null;
        node.next = null;
    }

    // Unlinks and returns the head node, or null when the list is empty
    public static final NodeList pop(NodeList list) {
        NodeList node = list.head;
        if (node != null) {
            detach(node);
        }
        return node;
    }

    // Unlinks and returns the node of list that holds value, else null
    public static final NodeList removeNode(NodeList list, NodeList unusedNode, Object unused, Object value) {
        for (NodeList n = list.head; n != null; n = n.next) {
            // Values are matched by identity, not equals, and only the first match is removed.
            if (n.value == value) {
                detach(n);
                return n;
            }
        }
        return null;
    }
}
