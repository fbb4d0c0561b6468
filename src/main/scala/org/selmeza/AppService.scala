package org.selmeza

import scala.reflect.runtime.universe._
import scala.collection.mutable.OpenHashMap
import java.io.File
import org.clapper.classutil._
import com.typesafe.scalalogging.LazyLogging

object AppService extends LazyLogging {
	/**
	 * Only classes with a constructor callable with no arguments can be instantiated. A failure
	 * there is logged and the class is skipped, so the result may be shorter than the number of
	 * subclasses found.
	 */
	def scanControllersUnder[T <: Controller : TypeTag](classLoaders: Seq[File] = Seq()): Seq[T] = {
		val typeTagOfT = typeTag[T]
		// Concatenating with an empty string turns the type into its printed name, which is what
		// ClassFinder matches subclasses against.
		val typeName = typeTagOfT.tpe + ""

		// The mirror uses this object's own class loader, so every class found in the given files
		// must also be loadable through it.
		val mirror = runtimeMirror(getClass.getClassLoader)

		val existingClassInfos = ClassFinder(classLoaders).getClasses.toIterator

		// Distinct drops class names found more than once across the scanned locations.
		ClassFinder.concreteSubclasses(typeName, existingClassInfos).toVector.map(_.name).distinct.map { existingClassName =>
			val classSymbol = mirror.staticClass(existingClassName)
			val typeOfClassName = classSymbol.selfType
			try {
				val ctorDecl = typeOfClassName.decl(termNames.CONSTRUCTOR)
				val ctor = ctorDecl.asMethod
				Option(mirror.reflectClass(classSymbol).reflectConstructor(ctor).apply().asInstanceOf[T])
			} catch {
				case t: Throwable =>
					logger.error(s"Error attempting to instantiate $existingClassName with error ${t.getMessage}")
					None
			}
		}.filter(!_.isEmpty).map(_.get)
	}
}

/**
 * Core Application - It configures controller routes and holds global handlers for 
 * error handling, not found/404 handling and event handlers.
 */
abstract class AppService[T <: Request, U <: Response](c: Seq[Controller]) extends LazyLogging {
	val eventHandler: AppServiceEventHandler[T, U] = null

	/**
	 * The controllers configured for this app
	 */
	val controllers: Vector[Controller] = c.toVector

	/**
	 * String representations of all the controller routes
	 */
	val paths = controllers.map(c => c.routes).flatten.map(y => y.toString)

	/**
	 * A list of controller routes
	 */
	private val controllerRoutes = controllers.map(c => c.routes).flatten

	/**
	 * Static routes (paths without parameters), keyed by http method and then by the full path
	 */
	val staticRoutes: scala.collection.mutable.Map[HttpMethod, Route] = {
		val tempRoutes = OpenHashMap[HttpMethod, Route]()

		// Only paths without ":" are stored here. Each is keyed by its whole path string under a
		// single Route per HTTP method.
		controllerRoutes.foreach { controllerRoute =>
			addFastRoute(tempRoutes, controllerRoute)
		}

		tempRoutes
	}

	/**
	 * The error handler will be either the single error handler defined on the controllers
	 * or a basic error handler.
	 */
	val errorHandler: Request => (Throwable => Response) = {
		val errorHandlers = controllers.map(c => c._errorHandler).filter(_ != null)
		// Construction fails if more than one controller defines an error handler.
		if (errorHandlers.size > 1) {
			throw new Exception("Detected more than one error handling methods.")
		}

		val handler = 
			if (errorHandlers.size == 1) errorHandlers.head
			else { request: Request => error: Throwable => 
				error.printStackTrace()
				createResponse().plain("An error has occurred").status(500)
			}

		// Every controller gets the same chosen handler, including controllers that did not define
		// one.
		controllers.foreach(_.errorHandler = handler)
		handler
	}

	/**
	 * The notFoundHandler will be either the single notFoundHandler defined on the controllers or
	 * a basic notFoundHandler.
	 */
	val notFoundHandler: Request => Response = {
		val notFoundHandlers = controllers.map(c => c._notFoundHandler).filter(_ != null)
		// As with errors, at most one controller may define a notFound handler.
		if (notFoundHandlers.size > 1) {
			throw new Exception("Detected more than one notFound handling methods.")
		}

		val handler = 
			if (notFoundHandlers.size == 1) notFoundHandlers.head
			else { request: Request => createResponse().plain("Not found").status(404) }

		controllers.foreach(_.notFoundHandler = handler)

		handler
	}

	/**
	 * Abstract createResponse method that must be implemented by every specific App implementation
	 */
	def createResponse(): U

	/**
	 * Check for any invalid routes/duplicates
	 */
	Route.checkPaths(controllerRoutes.map(c => c.toString))

	/**
	 * Finally the dynamic routes
	 */
	val routes: scala.collection.mutable.Map[HttpMethod, Route] = {
		// The dynamic tree only receives paths containing ":". Static paths are found only through
		// staticRoutes.
		val tempRoutes = OpenHashMap[HttpMethod, Route]()

		controllerRoutes.foreach { controllerRoute =>
			addRoute(tempRoutes, controllerRoute)
		}

		tempRoutes
	}

	/**
	 * Here the dispatch happens, the core responsible piece for executing the controller actions
	 * and also responsible for on events calling - onDispatchStart, onRequestStart, onDispatchEnd,
	 * onNotFoundDispatch and onErrorDispatch
	 *
	 * ToDo: 
	 * <li> Split this even further into 2 different methods ? One for static and one for dynamic
	 */
	def dispatch(request: T): U = {
		if (eventHandler != null && eventHandler.onDispatchStart != null) {
			eventHandler.onDispatchStart(request)
		}

		// A non-empty result from globalDispatch skips route lookup entirely, and onDispatchEnd is
		// not called for it.
		val globalHandlerResult = if (eventHandler != null && eventHandler.globalDispatch != null) {
			eventHandler.globalDispatch(request).getOrElse(null)
		} else {
			null
		}

		val response = if (globalHandlerResult != null) {
			globalHandlerResult
		} else {
			// try to find a static path first
			var result: Response = null
			val route = if (staticRoutes.contains(request.method)) {
				staticRoutes(request.method)
			} else null

			// The lookup uses the whole request path, so "/a/b" only matches a route registered as
			// exactly "/a/b".
			if (route != null && route.contains(request.path)) {
				if (eventHandler != null && eventHandler.onRequestStart != null) {
					eventHandler.onRequestStart(request)
				}

				// found a static path
				result = tryAction(request, route(request.path).action)
			}

			// A static action that returns null also falls through to the dynamic routes.
			if (result == null) {
				// if the result is null go onto the dynamic routes
				val routeParams = OpenHashMap[String, String]()
				// Java split keeps a leading empty segment and drops trailing ones. "/a/b/" gives
				// ["", "a", "b"], the same as "/a/b", and addRoute splits paths the same way.
				val splattedPath = request.path.split("/")

				result = innerDispatch(splattedPath, routeParams, routes.get(request.method)) match {
					case Some(route) => route match {
						case x: RouteSegment =>
							if (eventHandler != null && eventHandler.onRequestStart != null) {
								eventHandler.onRequestStart(request)
							}
							request.routeParams = routeParams

							tryAction(request, x.action)
						case x: RouteParameter =>
							if (eventHandler != null && eventHandler.onRequestStart != null) {
								eventHandler.onRequestStart(request)
							}
							request.routeParams = routeParams

							tryAction(request, x.action)
						case _ => throw new Exception("Invalid route")
					}
					case None => {
						// onRequestStart is not called for unmatched requests, only
						// onNotFoundDispatch.
						if (eventHandler != null && eventHandler.onNotFoundDispatch != null) {
							eventHandler.onNotFoundDispatch(request)
						}

						notFoundHandler(request)
					}
				}
			}

			if (eventHandler != null && eventHandler.onDispatchEnd != null) {
				eventHandler.onDispatchEnd(request)
			}
			result
		}
		response.asInstanceOf[U]
	}

	/**
	 * For a better understanding of a recursive algorithm two things that needs to be kept in mind:
	 * <li> trying to keep the logic on the dispatch of routes/dynamic methods only here
	 * <li> trying to keep the routeParams map unchanged if no match was found (hence the usage of tempRoute and the early loop exit)
	 */
	private def innerDispatch(splattedPath: Array[String], routeParams: OpenHashMap[String, String], route: Option[Route]): Option[Route] = {
		// A match needs every segment consumed and a final node carrying an action. An
		// intermediate node alone never matches.
		if (splattedPath.size == 0 && !route.isDefined) return None
		else if (splattedPath.size == 0) {
			return route.filter(r => r.action.isDefined)
		} else if (!route.isDefined) {
			return None
		}

		val segment = splattedPath.head
		val extractedRoute = route.get

		extractedRoute.get(segment) match {
			// A literal segment takes precedence. If its subtree fails, the parameters at this
			// level are not tried.
			case Some(x) =>
				return innerDispatch(splattedPath.tail, routeParams, Some(x))
			case None =>
				// try to find a parameter if possible
				val paramsSize = route.get.parameters.size
				var tempRoute: Option[Route] = None
				var i = 0
				// Parameters are tried in list order, and the first whose subtree matches wins.
				while (i < paramsSize) {
					tempRoute = innerDispatch(splattedPath.tail, routeParams, Some(route.get.parameters(i)))
					if (tempRoute.isDefined) {
						// The name is written only after the deeper call succeeded, so failed
						// branches leave routeParams untouched. Deeper parameters are added before
						// this one.
						routeParams += (route.get.parameters(i).name -> segment)
						// found a match we can safely exit from this loop and also
						// try out best not to do changes on the routeParams as possible until we found our match
						i = paramsSize
					}
					i += 1
				}
				tempRoute
		}
	}

	/**
	 * Adds the route on the static route map when its path has no parameters
	 */
	private def addFastRoute(map: OpenHashMap[HttpMethod, Route], controllerRoute: ControllerRoute): Any = {
		val path = controllerRoute.path
		val httpMethod = controllerRoute.method
		val callback = controllerRoute.callback

		if (!map.contains(httpMethod)) {
			map += (httpMethod -> new Route)
		}

		var baseRoute = map(httpMethod)

		// indexOf returns the position where the string was found.. -1 otherwise
		if (controllerRoute.path.indexOf(":") < 0) {
			val tempBaseRoute = new RouteSegment(path, Some(callback))

			baseRoute += (path -> tempBaseRoute)
		}
	}

	/**
	 * Every controllerRoute path is split into its segments
	 * each segment is iterated and added into the base route 
	 * where the base route initially starts from the httpMethod
	 *
	 * While iterating there are a couple of conditions that are being checked:
	 * 
	 * <li> If the path already exists and it is the last segment of the path
	 * 		For ex. 	existingroute = foo/bar/something
	 * 					newRoute = foo/bar/something - with or without ":"
	 * <li> If the path already exists and it is NOT the last segment of the path - Example #1
	 * 		For ex 		existingroute = foo/bar/something/special
	 * 					newRoute = foo/bar/something - with or without ":"
	 * 
	 * 					existingRoute = foo/bar/something/special
	 * 					newRoute = foo/bar/:something - with ":"
	 * <li> If the path already exists and it is NOT the last segment of the path - Example #2
	 * 		For ex 		existingroute = foo/bar/:something/special
	 * 					newRoute = foo/bar/something - without ":"
	 * 
	 * 					existingRoute = foo/bar/:something/special
	 * 					newRoute = foo/bar/:somethingelse - with ":"
	 * <li> If the path already exists and it is the last segment of the path - Example #2
	 * 		For ex 		existingroute = foo/bar/something/:special
	 * 					newRoute = foo/bar/something/:cool - with ":"
	 * <li> If the path doesn't exist 
	 * 		For ex 		existingroute = foo/bar
	 * 					newRoute = foo/bar/something/:cool - with ":"
	 *
	 * Scenario #1
	 * While parsing the path 'foo/bar/:something/special' 
	 * Automatically the mandatory parameter will added into the foo->bar (segment to segment)
	 * Then when it reaches the 'special' segment it will be added to the parameter 'something' 
	 * not as a segment of the parameter but as another route parameter that has an action defined on it
	 *
	 * Scenario #2
	 * While parsing the path 'foo/bar/:something/:special'
	 * Automatically the mandatory parameter will be added into the foo->bar (segment to segment)
	 * Then when it reaches :something it adds the mandatory (route) parameter into bar and then once again it adds another (route) parameter called :special not as a segment of the parameter but as another route parameter that has an action defined on it
	 *
	 * The same goes for the segments, for ex
	 * foo/bar/:something/special
	 * while defining this route the foo/bar/:something will be connected 
	 * through a parameter and on that parameter there will be a segment called 'special'
	 * in order to keep things united we should merge the parameters together, rather than having 
	 * an array of parameters [:something, :somethingelse] the latter should be added as a segment of the parameter/s
	 * until now this could happen:
	 * Route(foo) -> Route(bar) -> parameters [:something, :somethingelse]
	 * now it will become
	 * Route(foo) -> Route(bar) -> parameters [:something -> Route() -> parameter [:somethingelse]]
	 */
	private def addRoute(map: OpenHashMap[HttpMethod, Route], controllerRoute: ControllerRoute) {
		val path = controllerRoute.path
		val httpMethod = controllerRoute.method
		val callback = controllerRoute.callback
		val splattedPath = path.split("/")

		if (!map.contains(httpMethod)) {
			map += (httpMethod -> new Route)
		}

		var baseRoute = map(httpMethod)

		// indexOf returns the position where the string was found.. -1 otherwise
		if (controllerRoute.path.indexOf(":") >= 0) {
			val splattedPathSize = splattedPath.size
			var i = 0
			while (i < splattedPathSize) {
				val splat = splattedPath(i)
				val existingRoute = baseRoute.get(splat)
				// A parameter is reused only when it has the same name. A differently named
				// parameter at the same level is appended as a separate alternative.
				val existingParameterRoute = baseRoute.parameters.filter(x => (":" + x.name) == splat).headOption
				val isLastSplat = ((splattedPathSize - 1) == i)

				if (existingRoute.isDefined) {
					// the route with the same path was found
					if (isLastSplat) {
						// The existing segment is replaced by a new one carrying the callback. Its
						// child segments and parameters are copied across first, so routes below
						// it are kept.
						val extractedExistingRoute = existingRoute.get

						val tempBaseRoute = new RouteSegment(splat, Some(callback))

						extractedExistingRoute.map(tempBaseRoute += _)
						Route.combineRouteParameters(tempBaseRoute, extractedExistingRoute)

						baseRoute -= (splat)
						baseRoute += (splat -> tempBaseRoute)
					} else {
						// Intermediate segments shared with earlier routes are walked rather than
						// recreated.
						baseRoute = baseRoute(splat)
					}

				} else if (existingParameterRoute.isDefined) {
					val extractedExistingRoute = existingParameterRoute.get
					
					// Registering the same parameter path twice fails at construction.
					if (isLastSplat && extractedExistingRoute.action.isDefined) {
						throw new Exception("Assertion failed - Duplicate routes detection (\"foo/:bar\", \"foo/:bar\")")
					} else if (isLastSplat) {
						// The parameter is replaced by a copy with the action set, and it moves to
						// the end of the list. This changes the order in which innerDispatch tries
						// it. Its child segments and parameters are copied across, so routes below
						// it are kept.
						val tempParameterRoute = extractedExistingRoute.copy(action = Some(callback))
						extractedExistingRoute.map(tempParameterRoute += _)
						Route.combineRouteParameters(tempParameterRoute, extractedExistingRoute)
						baseRoute.parameters = baseRoute.parameters.filterNot(_.name == extractedExistingRoute.name) :+ tempParameterRoute
					} else {
						baseRoute = extractedExistingRoute
					}

				} else if (splat.startsWith(":")) {
					// simple parameter, only if it is not present
					val realSplat = splat.tail
					// last element? add the action as well
					val newRoute = if (isLastSplat) new RouteParameter(realSplat, Some(callback)) else new RouteParameter(realSplat, None)

					// New parameters go last, so earlier registrations are tried first during
					// dispatch.
					baseRoute.parameters = (baseRoute.parameters :+ newRoute)
					baseRoute = newRoute
				} else {
					// simple path, only if it is not present
					val newRoute = if (isLastSplat) new RouteSegment(splat, Some(callback)) else new RouteSegment(splat, None)

					baseRoute += (splat -> newRoute)
					baseRoute = newRoute
				}
				i += 1
			}
		}
	}

	/**
	 * Utility method for walking through all the internal routes
	 */
	def printInternalRoutes: Unit = {
		for ((key, route) <- routes) {
			printInternalRoutes(route)
		}
		for ((key, route) <- staticRoutes) {
			printInternalRoutes(route)
		}
	}

	private def printInternalRoutes(route: Route) {
		for ((key, innerRoute) <- route) {
			val message = if (innerRoute.action.isDefined) " and action is defined" else " and action is not defined"
			println(key + message)

			printInternalRoutes(innerRoute)
		}
	}

	private def tryAction(request: T, action: Option[Request => Response]): U = {
		logger.debug(s"${request.method} ${request.path}")

		val response = try {
			// action.get throws on None. The exception is caught below and is handled like an
			// action failure.
			action.get(request)
		} catch {
			case e: Throwable => 
				// onErrorDispatch runs before the error handler builds the response.
				if (eventHandler != null && eventHandler.onErrorDispatch != null) {
					eventHandler.onErrorDispatch(request, e)
				}
				(errorHandler(request))(e)
		}
		response.asInstanceOf[U]
	}
	
}
