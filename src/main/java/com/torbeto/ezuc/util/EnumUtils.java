package com.torbeto.ezuc.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * utility methods for enum types
 *
 */
public class EnumUtils {
  private static final Logger LOGGER = Logger.getLogger(EnumUtils.class.getName());

  /**
   * creates a lookup map for enum values using a unique identifier;
   * duplicate identifiers are logged and the later value wins
   *
   * @param <E>         the enum type
   * @param <K>         the type of the identifier
   * @param values      the array of enum values, typically obtained by calling
   *                    {@code E[] values()} on the enum class
   * @param idExtractor a function to extract the identifier from each enum value
   * @return a map associating each identifier with its corresponding enum value
   */
  public static <E extends Enum<E>, K> Map<K, E> createLookupMap(E[] values, Function<E, K> idExtractor) {
    // HashMap accepts one null key, so an extractor returning null stores that value under null.
    Map<K, E> lookupMap = new HashMap<>();
    for (E item : values) {
      K id = idExtractor.apply(item);
      // The check comes before put, so every repeat of an id after its first occurrence is logged
      // once. An id seen three times logs two warnings.
      if (lookupMap.containsKey(id)) {
        LOGGER.log(Level.WARNING, "Duplicate id [{0}] in enum {1}", new Object[]{id, item.getClass().getSimpleName()});
      }
      lookupMap.put(id, item);
    }

    return lookupMap;
  }
}
