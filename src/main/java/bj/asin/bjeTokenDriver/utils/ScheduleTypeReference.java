package bj.asin.bjeTokenDriver.utils;

import org.springframework.core.ParameterizedTypeReference;

class ScheduleTypeReference extends ParameterizedTypeReference {
    final BJeTokenSchedule schedule;
    
    ScheduleTypeReference(BJeTokenSchedule schedule) {
        this.schedule = schedule;
    }
}
