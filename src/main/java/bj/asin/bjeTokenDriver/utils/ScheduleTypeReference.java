/*
 * Captures the generic type List<Software> as a Spring type token for typed list deserialization,
 * and keeps the schedule passed to the constructor.
 */
package bj.asin.bjeTokenDriver.utils;

import bj.asin.bjeTokenDriver.payload.Software;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;

class ScheduleTypeReference extends ParameterizedTypeReference<List<Software>> {
    final BJeTokenSchedule schedule;
    
    ScheduleTypeReference(BJeTokenSchedule schedule) {
        this.schedule = schedule;
    }
}
