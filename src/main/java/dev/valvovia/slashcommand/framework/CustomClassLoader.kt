package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.annotations.Disabled

import io.github.classgraph.ClassGraph
import io.github.classgraph.ClassInfo

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Utility for dynamically loading and instantiating classes that implement or extend a given type [T].
 *
 * This class scans for implementations using ClassGraph, excluding any classes annotated with [Disabled].
 */
object CustomClassLoader {
    val logger: Logger = LoggerFactory.getLogger(CustomClassLoader::class.java)

    /**
     * Scans the classpath under the specified package path for classes that implement or extend type [T],
     * and returns instances of them, excluding any annotated with [Disabled].
     *
     * @param T The type to scan for implementations or subclasses of.
     * @param packagePath The base package path to scan (e.g., "dev.example.commands").
     * @return A list of instantiated objects of type [T].
     */
    inline fun <reified T> loadClasses(packagePath: String): List<T> {
        // Any scan failure yields an empty list instead of throwing, so callers cannot tell
        // "nothing found" from "scan failed" except through the log.
        try {
            ClassGraph()
                .enableAllInfo()
                .acceptPackages(packagePath)
                .scan()
                .use { scanResult ->
                    // Get matching classes
                    val classInfoList =
                        if (T::class.java.isInterface) {
                            // Interfaces are matched by implementation and classes by inheritance,
                            // because ClassGraph keeps these as separate queries and one would
                            // return nothing for the other kind.
                            scanResult.getClassesImplementing(T::class.java)
                        } else {
                            scanResult.getSubclasses(T::class.java)
                        }

                    // Filter out "Disabled" classes and load them
                    return classInfoList
                        .filterNot { classInfo -> classInfo.hasAnnotation(Disabled::class.java.name) } // Exclude "Disabled" classes
                        .mapNotNull { classInfo ->
                            instantiateClass<T>(classInfo)
                        }
                }
        } catch (e: Exception) {
            logger.error("Error while scanning for classes: ${e.message}", e)
            return emptyList()
        }
    }

    // Helper function to instantiate a ClassInfo into an object of type T
    inline fun <reified T> instantiateClass(classInfo: ClassInfo): T? {
        try {
            val clazz = classInfo.loadClass()
            // Kotlin objects are reused as their single instance; any other class needs a public
            // no-argument constructor, or it is logged and skipped.
            return (clazz.kotlin.objectInstance ?: clazz.getDeclaredConstructor().newInstance()) as T?
        } catch (e: Exception) {
            // A class that fails to load or construct is dropped alone; the other matches are
            // still returned.
            logger.error("Failed to load ${classInfo.simpleName}: ${e.message}")
            e.printStackTrace()
            return null
        }
    }
}
