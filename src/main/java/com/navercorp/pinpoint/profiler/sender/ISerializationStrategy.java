/*
 * Turns one DTO or a list of DTOs into byte arrays, each sent as one length-prefixed record.
 */
package com.navercorp.pinpoint.profiler.sender;

import java.util.List;

public interface ISerializationStrategy<DTO> {

    List<byte[]> serialize(DTO dto) throws Throwable;

    List<byte[]> serializeList(List<DTO> dtos) throws Throwable;

    String name();
}
