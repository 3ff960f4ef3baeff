/*
 * Registers a Spring bean definition of HttpClientFactoryBean for each client interface chosen by
 * the importing @EnableHttpClients annotation. Spring passes in a resource loader and class loader
 * through the Aware setters, then calls registerBeanDefinitions. That method either takes the
 * annotation's explicit classes list or scans the resolved base packages for @Http types, narrowed
 * by any set given to setClasses. Each chosen type goes through createBeanDefinition, which
 * validates its @Http attributes and names the bean after the interface.
 */
package com.calvitro.charon;

import com.google.common.collect.Sets;
import com.calvitro.charon.annotations.EnableHttpClients;
import com.calvitro.charon.annotations.Http;
import com.calvitro.charon.utils.SupplierExp;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class HttpClientsRegistrar implements ImportBeanDefinitionRegistrar, ResourceLoaderAware, BeanClassLoaderAware {

    /**
     * Set by Spring; the scanner reads class files through this loader.
     */
    private ResourceLoader resourceLoader;
    /**
     * Used by the scanner to load candidates whose only super-interface is Annotation.
     */
    private ClassLoader classLoader;
    private Set<Class> classes = Sets.newHashSet();
    /**
     * Filled from the annotation only while still empty, so a later call on the same instance
     * reuses the packages resolved the first time.
     */
    private Set<String> basePackages = Sets.newHashSet();

    protected ClassPathScanningCandidateComponentProvider getScanner() {
        // Default filters are off, so only the include filter added by the caller selects types,
        // and the override lets interfaces through, which the stock check rejects.
        return new ClassPathScanningCandidateComponentProvider(false) {

            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                // Only top-level or static nested types pass. A type whose sole super-interface is
                // Annotation is loaded and kept only if it is not itself an annotation type; every
                // other independent type, interfaces included, is accepted.
                if (beanDefinition.getMetadata().isIndependent()) {
                    /*不能为内嵌类 */
                    if (beanDefinition.getMetadata().isInterface() && beanDefinition.getMetadata().getInterfaceNames().length == 1 && Annotation.class
                        .getName().equals(beanDefinition.getMetadata().getInterfaceNames()[0])) {
                        try {
                            Class target = ClassUtils.forName(beanDefinition.getMetadata().getClassName(), HttpClientsRegistrar.this.classLoader);
                            return !target.isAnnotation();
                        } catch (Exception ex) {
                            // After a load failure is logged, the candidate falls through and is
                            // accepted.
                            this.logger.error("Could not load target class: " + beanDefinition.getMetadata().getClassName(), ex);
                        }
                    }
                    return true;
                }
                return false;
            }
        };
    }

    @Override public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        Map<String, Object> attrs = importingClassMetadata.getAnnotationAttributes(EnableHttpClients.class.getCanonicalName());
        // A non-empty classes list skips scanning, base packages and the setClasses filter; each
        // listed class is registered as given.
        if (attrs.get("classes") != null && ((Class[])attrs.get("classes")).length > 0) {
            Arrays.stream((Class[])attrs.get("classes")).forEach(clazz -> {
                AnnotationMetadata metadata = new AnnotatedGenericBeanDefinition(clazz).getMetadata();
                BeanDefinitionHolder holder = this.createBeanDefinition(metadata);
                BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);
            });
        } else {
            ClassPathScanningCandidateComponentProvider scanner = this.getScanner();
            scanner.addIncludeFilter(new AnnotationTypeFilter(Http.class));
            scanner.setResourceLoader(this.resourceLoader);
            if (basePackages.size() == 0) {
                basePackages = this.getBasePackages(importingClassMetadata);
            }
            for (String basePackage : basePackages) {
                Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(basePackage);
                for (BeanDefinition candidateComponent : candidateComponents) {
                    if (candidateComponent instanceof AnnotatedBeanDefinition) {
                        AnnotatedBeanDefinition beanDefinition = (AnnotatedBeanDefinition)candidateComponent;
                        AnnotationMetadata annotationMetadata = beanDefinition.getMetadata();
                        // The scanner admits classes too, so a class carrying @Http stops
                        // registration here with IllegalArgumentException.
                        Assert.isTrue(annotationMetadata.isInterface(), "@Http can only be specified on an interface");
                        // The scanned name is loaded as a Class and compared with the whitelist;
                        // an empty whitelist skips this check.
                        if (this.classes.size() > 0 && !this.classes
                            .contains(SupplierExp.silent(() -> Class.forName(annotationMetadata.getClassName())))) {
                            continue;
                        }
                        BeanDefinitionHolder holder = this.createBeanDefinition(annotationMetadata);
                        BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);
                    }
                }
            }
        }
    }

    /**
     * The definition carries the interface name as the type property and a reference to a bean
     * named defaultCharonPropertyResolver, which must exist in the context. The bean name is the
     * uncapitalized text after the last dot, e.g. com.acme.UserClient becomes userClient, so
     * same-named interfaces in different packages get the same name.
     */
    private BeanDefinitionHolder createBeanDefinition(AnnotationMetadata annotationMetadata) {
        Map<String, Object> attributes = annotationMetadata.getAnnotationAttributes(Http.class.getCanonicalName());
        String className = annotationMetadata.getClassName();
        BeanDefinitionBuilder definition = BeanDefinitionBuilder.genericBeanDefinition(HttpClientFactoryBean.class);
        this.validate(attributes);
        definition.addPropertyValue("type", className);
        definition.addPropertyReference("propertyResolver", "defaultCharonPropertyResolver");
        String name = StringUtils.uncapitalize(className.substring(className.lastIndexOf(".") + 1));
        return new BeanDefinitionHolder(definition.getBeanDefinition(), name);
    }

    private void validate(Map<String, Object> attributes) {
        if (StringUtils.hasText((String)attributes.get("value"))) {
            Assert.isTrue(!StringUtils.hasText((String)attributes.get("name")), "Either name or value can be specified, but not both");
        }
    }

    @Override public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    private String getServiceId(Map<String, Object> client) {
        return StringUtils.hasText((String)client.get("name")) ? (String)client.get("name") : (String)client.get("value");
    }

    private String getUrl(Map<String, Object> client) {
        return (String)client.get("url");
    }

    protected Set<String> getBasePackages(AnnotationMetadata importingClassMetadata) {
        Map<String, Object> attributes = importingClassMetadata.getAnnotationAttributes(EnableHttpClients.class.getCanonicalName());
        Set<String> basePackages = new HashSet<>();
        String[] packageNames = (String[])attributes.get("value");
        for (String pkg : packageNames) {
            if (StringUtils.hasText(pkg)) {
                basePackages.add(pkg);
            }
        }
        packageNames = (String[])attributes.get("basePackages");
        for (String pkg : packageNames) {
            if (StringUtils.hasText(pkg)) {
                basePackages.add(pkg);
            }
        }
        Class[] packageClasses = (Class[])attributes.get("basePackageClasses");
        for (Class<?> clazz : packageClasses) {
            basePackages.add(ClassUtils.getPackageName(clazz));
        }
        if (basePackages.isEmpty()) {
            basePackages.add(ClassUtils.getPackageName(importingClassMetadata.getClassName()));
        }
        return basePackages;
    }

    /**
     * Takes effect only if called before registerBeanDefinitions, and only in the scanning branch.
     */
    public void setClasses(Set<Class> classes) {
        this.classes = classes;
    }
}
