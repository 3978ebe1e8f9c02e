package bj.asin.bjeTokenDriver.services.server;

/**
 * Supplies the machineId sent with every sync batch. The implementation caches it and stores it on
 * disk between restarts.
 */
public interface MachineIDService {
    
    /**
     * Récupère le MachineID de la machine actuelle
     * Le MachineID est un identifiant de 64 caractères hexadécimaux
     * 
     * @return le MachineID
     */
    String getMachineId();
    
    /**
     * Génère un nouveau MachineID basé sur les caractéristiques de la machine
     * L'algorithme utilise :
     * - Adresse MAC d'une interface réseau non virtuelle
     * - Système d'exploitation
     * - Architecture
     * 
     * @return le MachineID généré
     */
    String generateMachineId();
    
    /**
     * Récupère les informations système de la machine
     * 
     * @return informations formatées sur la machine
     */
    String getSystemInformation();
}
