package org.selmeza

import scala.collection.mutable.{ArrayBuffer, OpenHashMap}

protected[selmeza] object Route {

  def combineRouteParameters(first: Route, second: Route) {
    val tempRoutes = ArrayBuffer[RouteParameter]()
    tempRoutes ++= first.parameters

    second.parameters.foreach(r => {

      // Same-named parameters merge into the existing one rather than being added twice.
      tempRoutes.filter(_.name == r.name).headOption.map(route => {
        route.parameters = route.parameters ++ r.parameters
      }
      ).getOrElse(tempRoutes += r)

    })

    first.parameters = tempRoutes.toVector
  }

  //this method will make sure that .../:id and .../:name both wont get registered
  def checkPaths(paths: Seq[String]) {
    val fixedPaths = paths.map(path => {
      val splats = path.split("/")
      // Every segment starting with ":" becomes ":path", so "/users/:id" and "/users/:name" both
      // become "/users/:path" and fail the duplicate check below.
      val fixedSplats = splats.map(splat => if (splat.startsWith(":")) ":path" else splat) //fix the splats
      fixedSplats.mkString("/") //put the path back together
    })

    val splattedPaths = fixedPaths.map(path => path.split("/")) //get each path in an array form

    if (fixedPaths.size != fixedPaths.distinct.size) {
      val distinctPaths = fixedPaths.distinct
      // diff drops one copy of each path, so only the extra copies are reported, e.g. [a, a, b]
      // gives [a].
      val diff = fixedPaths.diff(distinctPaths)
      throw new Exception("Illegal routes detected - " + diff.mkString(","))
    }

    //compare each path with each other path
    for (firstPath <- splattedPaths) {
      for (secondPath <- splattedPaths) {
        if (firstPath.size == secondPath.size) { //only compare the paths that have the same number of arguments
          val check = (0 until firstPath.size).forall(i => firstPath(i) == secondPath(i))

          if (!check) { //if the check is false, try another check before knowing for sure
            val buf = ArrayBuffer[String]()
            buf ++= firstPath //ghetto "copy" method

            for (i <- (0 until firstPath.size)) yield {
              // A parameter segment on either side takes the other path's value, so "/a/:path"
              // against "/a/b" lines up and throws.
              if (firstPath(i) == ":path" || secondPath(i) == ":path") {
                buf(i) = secondPath(i)
              }
            }

            val check1 = (0 until firstPath.size).forall(i => buf(i) == secondPath(i))

            if (check1) { //throw exception if the paths match once the parameters are lined up
              throw new Exception("Bad routes found for " + firstPath.mkString("/") + " and " + secondPath.mkString("/"))
            }
          }
        }
      }
    }

  }

}

class Route extends OpenHashMap[String, Route] {
  var parameters = Vector[RouteParameter]()
  val action: Option[Request => Response] = None
  val name = ""

  //Route addition
  def ++(route: Route): Route = {
    val newRoute = new Route
    for ((key, value) <- route) {
      newRoute += ((key, value))
    }

    // Entries from this are added last, so on a shared key this map's value wins.
    for ((key, value) <- this) {
      newRoute += ((key, value))
    }

    newRoute
  }

}
