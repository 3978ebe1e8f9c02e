package bj.asin.bjeTokenDriver.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings({"unchecked", "rawtypes"})
public class SpringUtil implements ApplicationContextAware {
	private static ApplicationContext applicationContext;

	/**
	 * Récupère un bean par son type uniquement (si un seul bean de ce type existe).
	 * <p>
	 * Cette méthode est sûre car elle utilise le type précis et ne devrait pas causer de ClassCastException
	 * tant que le bean enregistré est du type demandé.
	 * </p>
	 * 
	 * @param clazz la classe du bean à récupérer
	 * @return l'instance du bean
	 * @throws org.springframework.beans.factory.NoSuchBeanDefinitionException si aucun bean du type demandé n'est trouvé
	 * @throws org.springframework.beans.factory.NoUniqueBeanDefinitionException si plusieurs beans du même type sont trouvés
	 */
	public static <T> T getBeanByType(Class<T> clazz) {
		if (applicationContext == null) {
			throw new IllegalStateException("ApplicationContext n'est pas encore initialisé");
		}
		return applicationContext.getBean(clazz);
	}

	/**
	 * Récupère un bean par son nom uniquement.
	 * <p>
	 * Cette méthode utilise getBean(String) standard de Spring qui peut causer une ClassCastException
	 * si le bean trouvé n'est pas du type attendu. À utiliser avec précaution.
	 * </p>
	 * 
	 * @param name le nom du bean à récupérer
	 * @return l'instance du bean
	 * @throws org.springframework.beans.factory.NoSuchBeanDefinitionException si aucun bean avec ce nom n'est trouvé
	 */
	public static Object getBeanByName(String name) {
		if (applicationContext == null) {
			throw new IllegalStateException("ApplicationContext n'est pas encore initialisé");
		}
		return applicationContext.getBean(name);
	}
	
	/**
	 * Récupère un bean par son nom ET son type pour une meilleure sécurité de type.
	 * <p>
	 * Cette méthode utilise getBean(String, Class) de Spring qui vérifie à la fois
	 * le nom et le type du bean. Plus sûre que getBeanByName car évite les ClassCastException.
	 * </p>
	 * 
	 * @param name le nom du bean à récupérer
	 * @param clazz la classe attendue du bean
	 * @return l'instance du bean typé
	 * @throws org.springframework.beans.factory.NoSuchBeanDefinitionException si aucun bean avec ce nom/type n'est trouvé
	 */
	public static Object getBeanByNameAndType(String name, Class clazz) {
		if (applicationContext == null) {
			throw new IllegalStateException("ApplicationContext n'est pas encore initialisé");
		}
		return applicationContext.getBean(name, clazz);
	}
	
	/**
	 * Vérifie si un bean avec le nom donné existe dans le contexte.
	 * 
	 * @param name le nom du bean à vérifier
	 * @return true si un bean avec ce nom existe, false sinon
	 */
	public static boolean containsBean(String name) {
		if (applicationContext == null) {
			return false;
		}
		return applicationContext.containsBean(name);
	}
	
	/**
	 * Récupère l'ApplicationContext Spring.
	 * 
	 * @return l'ApplicationContext ou null si non initialisé
	 */
	public static ApplicationContext getContext() {
		return applicationContext;
	}
	
	/**
	 * Vérifie si Spring est correctement initialisé.
	 * 
	 * @return true si l'ApplicationContext est initialisé, false sinon
	 */
	public static boolean isInitialized() {
		return applicationContext != null;
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		SpringUtil.applicationContext = applicationContext;
	}
}
