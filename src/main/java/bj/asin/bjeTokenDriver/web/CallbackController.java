package bj.asin.bjeTokenDriver.web;

import bj.asin.bjeTokenDriver.payload.ApiResponse;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/callback")
@CrossOrigin(origins = "*", allowedHeaders = "*")
public class CallbackController {
	
	/**
	 * Ferme toutes les sessions de callback actives
	 * @return ResponseEntity confirmant la fermeture
	 */
	@DeleteMapping("sessions")
	public ResponseEntity clearSessions() {
		AutonomousCallbackHandler.endAllSessions();
		ApiResponse response = new ApiResponse(Boolean.TRUE, "Toutes les sessions ont été fermées");
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	/**
	 * Liste les sessions de callback actives
	 * @return ResponseEntity contenant la liste des clés de sessions actives
	 */
	@GetMapping("sessions")
	public ResponseEntity listSessions() {
		List<String> sessionKeys = AutonomousCallbackHandler.listSessionKeys();
		var message = "Sessions actives: " + sessionKeys.size();
		ApiResponse response = new ApiResponse(Boolean.TRUE, message, 200, sessionKeys);
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	/**
	 * Ferme toutes les sessions (méthode deprecated pour compatibilité)
	 * @deprecated Utilisez DELETE /sessions à la place
	 */
	@Deprecated
	@DeleteMapping("cache")
	public ResponseEntity clearCacheSessions() {
		AutonomousCallbackHandler.endAllSessions();
		ApiResponse response = new ApiResponse(Boolean.TRUE, "Sessions fermées (ancienne API cache)");
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
}
