/*
 * Converts an item stack to bytes and back with Bukkit's object streams, and reports failure with
 * an empty array or null instead of exceptions. A null stack serializes to an empty array, which
 * deserialize turns back into null.
 */
package com.example.emeraldstandard.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemStackSerde {
    private ItemStackSerde() {}

    public static byte[] serialize(ItemStack stack) {
        if (stack == null) return new byte[0];
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             BukkitObjectOutputStream oos = new BukkitObjectOutputStream(bos)) {
            oos.writeObject(stack);
            // Flushing pushes the object stream's buffered bytes into the array before it is
            // copied.
            oos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public static ItemStack deserialize(byte[] data) {
        if (data == null || data.length == 0) return null;
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
             BukkitObjectInputStream ois = new BukkitObjectInputStream(bis)) {
            Object o = ois.readObject();
            // Any object that is not an ItemStack yields null, the same as a read failure.
            return (o instanceof ItemStack is) ? is : null;
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
