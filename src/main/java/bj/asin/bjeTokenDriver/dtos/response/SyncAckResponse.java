package bj.asin.bjeTokenDriver.dtos.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Accusé de réception d'un batch de synchronisation.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SyncAckResponse {

    private Boolean success;
}
