package bj.asin.bjeTokenDriver.config;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * Configuration pour le scheduling
 * Active @Scheduled dans l'application
 */
@Configuration
@EnableScheduling
public class SchedulingConfig implements SchedulingConfigurer {

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.setScheduler(taskScheduler());
    }

    /**
     * Executor pour les tâches schedulées
     * Permet d'exécuter des tâches en parallèle sans bloquer
     *
     * @return ScheduledExecutorService
     */
    @Bean(destroyMethod = "shutdown")
    public ScheduledExecutorService taskScheduler() {
        // Pool de 5 threads pour les tâches schedulées
        return Executors.newScheduledThreadPool(5);
    }
}
