package com.amazon.dcp.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TodoV1MessageTest {

    @Test
    public void constructMessageFromIntentReadsTheTodoItem() {
        TodoV1Message todo = TodoV1Message.constructMessageFromIntent(DmsHost.deliveredTodo(
                "<todoitem key=\"k1\" type=\"book\"><title>T</title><due>D</due>some text</todoitem>"));

        assertEquals("message-1", todo.getId());
        assertEquals("todo", todo.getTopic());
        assertEquals("user@example.com", todo.getAccountId());
        assertEquals("k1", todo.getKey());
        // key is returned by getKey() and also stays among the attribute names, so reading the key
        // does not remove it from the attribute set.
        assertEquals(Set.of("key", "type"), todo.getAttributeNames());
        assertEquals("book", todo.getAttribute("type"));
        assertEquals(Set.of("title", "due"), todo.getValueNames());
        assertEquals("T", todo.getValue("title"));
        assertEquals("D", todo.getValue("due"));
        assertEquals("some text", todo.getTextValue());
    }

    @Test
    public void constructMessageFromIntentRejectsMissingOrBadPayloads() {
        assertNull(TodoV1Message.constructMessageFromIntent(DmsHost.deliveredTodo(null)));
        for (String payload : new String[] {"not xml",
                "<!DOCTYPE todoitem [<!ENTITY e \"x\">]><todoitem key=\"k1\">&e;</todoitem>"}) {
            TodoV1Message todo = TodoV1Message.constructMessageFromIntent(DmsHost.deliveredTodo(payload));
            assertTrue(todo.getAttributeNames().isEmpty());
            assertTrue(todo.getValueNames().isEmpty());
            assertNull(todo.getKey());
            assertNull(todo.getTextValue());
        }
    }
}
